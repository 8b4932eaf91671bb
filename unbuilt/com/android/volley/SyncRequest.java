/*
 * Runs one download request synchronously on the calling thread, using Volley's Cache and Network
 * directly instead of a request queue. The constructor initializes the cache, so build the object
 * before calling excute. excute creates a DownloadRequest, numbers it and attaches any cached
 * entry. networkDispatcher then performs the request, handles a 304 from that entry, parses the
 * reply and stores it in the cache. delivery finishes the request and returns the parsed response.
 */
package com.android.volley;

import android.net.TrafficStats;

import com.android.volley.toolbox.DownloadRequest;

public class SyncRequest
{
    /**
     * Shared by every instance; the pre-increment in excute gives the first request sequence 1,
     * the second 2, and so on.
     */
    private static int mSequence = 0;

    /** The cache to read from. */
    private final Cache mCache;

    /** The network interface for processing requests. */
    private final Network mNetwork;

    public SyncRequest(Cache cache, Network network)
    {
        mCache = cache;
        mNetwork = network;
        // Initializing here means the first mCache.get in excute reads a loaded cache.
        mCache.initialize();
    }

    /**
     * Runs the network dispatcher.
     */
    public Response<?> excute(String url)
    {
        Request<?> request = new DownloadRequest(url);
        request.setSequence(++mSequence);
        // Arguments are initial timeout 0 ms, at most one retry and a backoff multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Attempt to retrieve this item from cache.
        Cache.Entry entry = mCache.get(request.getCacheKey());
        if (entry != null)
        {
            // Kept on the request so a 304 reply can be rebuilt from this entry in
            // networkDispatcher.
            request.setCacheEntry(entry);
        }

        return networkDispatcher(request);
    }

    private Response<?> networkDispatcher(Request request)
    {
        Response<?> response = null;
        try
        {
            request.addMarker("network-queue-take");

            // Tag the request
            TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());

            // Perform the network request.
            NetworkResponse networkResponse = mNetwork.performRequest(request);
            request.addMarker("network-http-complete");

            // Server returned 304: parse the cached entry instead.
            if (networkResponse.notModified)
            {
                // Relies on the entry attached in excute; its body and headers are parsed as if
                // they were a fresh 200 reply.
                return delivery(request, request.parseNetworkResponse(new NetworkResponse(request.getCacheEntry().data, request.getCacheEntry().responseHeaders)));
            }
            // The reply is new content, so the old cache entry no longer applies.
            request.setCacheEntry(null);

            // Parse the response.
            response = request.parseNetworkResponse(networkResponse);
            request.addMarker("network-parse-complete");

            // Write to cache if applicable.
            if (request.shouldCache() && response.cacheEntry != null)
            {
                mCache.put(request.getCacheKey(), response.cacheEntry);
                request.addMarker("network-cache-written");
            }

            return delivery(request, response);
        } catch (Exception e)
        {
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            // Any failure, including a parse error, yields null, so callers of excute must handle
            // a null response.
            return null;
        }
    }

    private Response<?> delivery(Request request, Response<?> response)
    {
        request.markDelivered();
        request.finish("done");

        return response;
    }
}
