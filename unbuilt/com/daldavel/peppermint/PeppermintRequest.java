/*
 * Sends JSON requests to a remote API over HTTP POST, each on a background thread, and hands every
 * outcome to a PeppermintCallback as a JSONObject that carries either the server's reply or an
 * error_code and error_msg. Each worker merges network and cookie data into the payload, takes its
 * connect timeout from the stored "peppermint_rq" property, retries socket timeouts through a
 * NetworkTimeChecker, and saves the measured round-trip time back to that property.
 * requestInnerSync adds follow-up steps: a guest key reply leads to an RSA-encrypted guest
 * generate or login call. User or list replies from v2 APIs lead to one or more profile/get-user
 * calls whose names and pictures are merged into the first reply before a single final callback.
 * That merge depends on instance fields (userInfo, userInfoListKey and the two counters) being
 * set, in order, by setUserInfo and getRequestUserProfileCnt before requestUserProfile runs.
 */
package com.daldavel.peppermint;

import android.text.TextUtils;

import com.daldavel.module.analytics.C2SAnalyticsManager;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.peppermint.util.PeppermintEncryption;
import com.daldavel.peppermint.util.PeppermintLog;
import com.galvivo.v1.impl.AnalyticsImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the URL, the type label and the profile-merge state for its current request
 * chain, so the follow-up calls read and overwrite the same fields.
 */
public class PeppermintRequest {
    /**
     * Base URL of the first request, kept so the guest and profile follow-ups can build their own
     * URLs from it.
     */
    private String      	requestUrl;         // store the main url
	/**
	 * Full target URL; worker threads read it when they open the connection, not when the request
	 * method is called.
	 */
	private String			mUrl;				//The url for this request
	/**
	 * Label written into the "type" key of every response and error object; a follow-up may set it
	 * to the original API type instead of its own sub-path.
	 */
	private String			mType;				//The Subpath for this request
	/**
	 * Raw body of the most recent response, error bodies included, overwritten by each attempt
	 * that reads one.
	 */
	private String 		mResponseJSONString = new String();
	/**
	 * Response being enriched with profile names and pictures; requestUserProfile delivers it once
	 * every chunk has returned and then clears it to null.
	 */
	private JSONObject  userInfo;
	/**
	 * Which array key (user_list, friend_list or receive_list) holds the users; empty or null
	 * means the reply describes one user through its top-level "uid".
	 */
	private String		userInfoListKey;
	/**
	 * Number of profile/get-user calls expected for the current reply; it is compared with the
	 * completed count to decide when to deliver the final callback.
	 */
	private int profileGetUserMaxReqCnt = 0;
	private int profileGetUserReqCnt = 0;
	/**
	 * Largest number of uids sent in one profile/get-user call; longer lists are split into chunks
	 * of this size.
	 */
	private static final int ProfileGetUser_MAX_UidListSize = 300;
	private static final String UserInfo_UserList = "user_list";
	private static final String UserInfo_FriendList = "friend_list";
	private static final String UserInfo_ReceiveList = "receive_list";

	/**
	 * Posts jObj to url + subPath on a new thread and returns this at once, without waiting for
	 * the reply. The callback runs once on the worker thread with the parsed reply, or with an
	 * error object whose type is subPath: 2101 for a non-JSON body, 2100 when timeouts exhaust the
	 * retries, and 2000 for any other exception.
	 */
	public PeppermintRequest request(final String url, final String subPath, final JSONObject jObj, final PeppermintCallback responseCallback){
		PeppermintLog.i( "request url=" + url + " subPath=" + subPath + " jObj=" + jObj);

		// Written before the thread starts, because the worker builds its URL from this field.
		mUrl = url + subPath;
		
		requestUrl = url;
		mType = subPath;

		// All network work runs on this thread, so the callback is never run on the caller's
		// thread.
		new Thread( new Runnable() {
			@Override
			public void run() {
				String jsonStr = jObj==null ? "" : jObj.toString();
				JSONObject reqData = jObj == null ? new JSONObject() : jObj;

				// A null jObj is replaced by an empty object so that the module data can still be
				// added to it.
				JSONObject jsonData = ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).addNetworkDataFromJson( reqData );

				JSONObject jsonDataReqForGet1st = jsonData; 
				// Adds the stored cookie-type values, which can include a "cookies" object, to the
				// payload.
				jsonData = ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).addCookiesTypeDataForPeppermint(jsonDataReqForGet1st);

				// Changes the "cookies" appid in place, so the string built next already carries
				// the current app id.
				changeCookiesAppId(jsonData);
				if ( jsonData != null ){
					jsonStr = jsonData.toString();
				}
				PeppermintLog.i("request, jsonStr : "+jsonStr);
				
				HttpURLConnection con = null;
				
				NetworkTimeoutProperties.loadProperties();
				
				// Starts from the last measured duration saved under "peppermint_rq"; without a
				// saved value it uses the checker's minimum wait.
				int timeToWait = 0;
				if( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) == null ) {
					timeToWait = (int)NetworkTimeChecker.MIN_TIME_TO_WAIT;
				} else {
					timeToWait = Integer.parseInt( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) );
				}
				
				// The checker is created with a limit of 3 and the starting wait; shouldRetry,
				// errorOccured and stopRetry decide how many times the loop below runs.
				NetworkTimeChecker checker = new NetworkTimeChecker(3, timeToWait);
				
				// Each pass is one full connection attempt; every exit path except a retryable
				// timeout calls stopRetry so the loop ends.
				while(checker.shouldRetry()) {
					long st = System.currentTimeMillis();

					try {
						URL connectUrl = null;

						PeppermintLog.i("mUrl : "+mUrl);
						connectUrl = new URL(mUrl);

						con = (HttpURLConnection)connectUrl.openConnection();

						// For HTTPS the verifier only forwards to the platform's default hostname
						// verifier.
						if(con instanceof HttpsURLConnection)
						{
							((HttpsURLConnection)con).setHostnameVerifier(new HostnameVerifier() {
								public boolean verify(String host, SSLSession session) {
									return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
								}
							});
						}
						
						con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						PeppermintLog.i("Accept-Language : "+ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
						// Language header such as game language "en" with device country "US"
						// giving "en-US".
						con.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
						// Only the connect phase uses the checker's value; no read timeout is set
						// here.
						con.setConnectTimeout((int)checker.getTimeToWait());
						con.setRequestMethod("POST");

						con.setDoInput(true);
						con.setDoOutput(true);

						// Opening the output stream sends the request; the body is the JSON text
						// built above.
						OutputStream os = con.getOutputStream();
						os.write(jsonStr.getBytes());
						os.flush();
						os.close();

						int ResponseCode = con.getResponseCode();

						PeppermintLog.i("ResponseCode="+ResponseCode);

				    	InputStream in = null; 
				    	// Bodies of responses with status 400 or above come from the error stream,
				    	// so server error JSON still reaches the parser below.
				    	if( ResponseCode >= 400 ) {
				    		in = con.getErrorStream();
				    	}
				    	else {
				    		in = con.getInputStream();
				    	}

					   	ByteArrayOutputStream baos = new ByteArrayOutputStream();
					    byte[] buf = new byte[8096];
					    int nread = 0;

					    // Copies the body in blocks of up to 8096 bytes until read returns -1 at
					    // end of stream.
					    while ((nread = in.read(buf)) > 0) {
					        baos.write(buf, 0, nread);
					    }

					    mResponseJSONString = baos.toString();

						PeppermintLog.i( "response="+mResponseJSONString );

						long et = System.currentTimeMillis();
						
						// Stores this attempt's elapsed milliseconds and saves the checker's
						// resulting value, so the next request starts with it as its connect
						// timeout.
						checker.setTimeToWait( (int)(et - st) );
						
						NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
						NetworkTimeoutProperties.storeProperties();
						
						// stop retry
						checker.stopRetry();

						JSONObject r;
						try {
							// A body that is not a JSON object, such as an HTML error page or an
							// empty string, gives the 2101 error object instead.
							r = new JSONObject( mResponseJSONString );
						} catch( JSONException e ) {
							r = new JSONObject();
							r.put( "type", mType );
							r.put( "error_code", 2101 );
							r.put( "error_msg", "Invalid JSON Format" );
						}

						responseCallback.run( r );
				     } 
				     catch (SocketTimeoutException e) {
				    	 e.printStackTrace();
				    	 
				    	 try {
				    		 // When errorOccured returns normally the loop goes round for another
				    		 // attempt; when it throws, the retries are over and the 2100 timeout
				    		 // error is reported.
				    		 checker.errorOccured();
				    	 } catch (Exception ex) {
				    		 // give up and report the timeout
				    		 PeppermintLog.i( "PeppermintRequest request : " + ex.toString() );

				    		 // The time of the failed attempt is saved as well, so a slow network
				    		 // raises the next starting timeout.
				    		 long et = System.currentTimeMillis();

				    		 checker.setTimeToWait( (int)(et - st) );

				    		 NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
				    		 NetworkTimeoutProperties.storeProperties();

				    		 // stop retry
				    		 checker.stopRetry();

				    		 JSONObject r = new JSONObject();

				    		 try {
				    			 r.put( "type", mType );
				    			 r.put( "error_code", 2100 );
				    			 r.put( "error_msg", "Connection Timeout" );
				    		 } catch(JSONException je) {
				    			 je.printStackTrace();
				    		 }
				    		 responseCallback.run(r);
				    	 }
				     } 
				    catch (Exception e) {
				    	// Any other failure, such as a malformed URL or an I/O error, ends the
				    	// loop after one attempt with error 2000 and the exception text as its
				    	// message.
				    	e.printStackTrace();
						// stop retry
						checker.stopRetry();

				    	JSONObject r = new JSONObject();
				    	try {
							r.put( "type", mType );
							r.put( "error_code", 2000 );
							r.put( "error_msg", e.toString() );
				    	} catch ( JSONException je ) {
				    		je.printStackTrace();
				    	} 
						responseCallback.run( r );
				    } finally{
						// The finally block runs after every attempt, retried ones included, so
						// each connection is released.
						if(con != null)
						{
							PeppermintLog.i( "connection is not null. so try to disconnect." );
							con.disconnect();
						}
					}
				}
			}
		}).start();

		return this;
	}

	/**
	 * Like request, but the reply can start follow-up calls before the callback runs. A
	 * "guest/key" reply with a public key goes on to the encrypted guest call, and v2 user or list
	 * replies go on to profile lookups. Callers pass type for the guest key case, which becomes
	 * the label of the final reply.
	 */
	public PeppermintRequest requestInnerSync(final String url, final String type, final String subPath, final JSONObject jObj, final PeppermintCallback responseCallback){
		PeppermintLog.i( "requestInnerSync url=" + url + " subPath=" + subPath + " jObj=" + jObj);

		mUrl = url + subPath;
		
		requestUrl = url;
		
		// The guest key call is labelled with the caller's type (for example "guest/create" or
		// "guest/auth"), which later also picks the generate or login path.
		if (subPath.equals("guest/key")) {
			mType = type;
			PeppermintLog.i("requestInnerSync, mType(convert guest api type) : "+mType);
		} else if (subPath.contains(PeppermintURL.PEPPERMINT_V2_URL)) {
			// Strips the first "v2/" so the label matches the plain API name, for example
			// "v2/user/me" becomes "user/me".
			mType = subPath.replaceFirst("v2/", "");
			PeppermintLog.i("requestInnerSync, mType(convert v2 api type) : "+mType);
		} else {
			mType = subPath;
		}
		
		new Thread( new Runnable() {
			@Override
			public void run() {
				String jsonStr = jObj==null ? "" : jObj.toString();
				JSONObject reqData = jObj == null ? new JSONObject() : jObj;

				JSONObject jsonDataReqForGet1st = ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).addNetworkDataFromJson( reqData );

				JSONObject jsonData = jsonDataReqForGet1st;

				jsonData = ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).addCookiesTypeDataForPeppermint(jsonDataReqForGet1st);

				changeCookiesAppId(jsonData);
				
				if ( jsonData != null ){
					jsonStr = jsonData.toString();
				}
				PeppermintLog.i("request, jsonStr : "+jsonStr);
				
				
				HttpURLConnection con = null;
				
				NetworkTimeoutProperties.loadProperties();
				
				int timeToWait = 0;
				if( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) == null ) {
					timeToWait = (int)NetworkTimeChecker.MIN_TIME_TO_WAIT;
				} else {
					timeToWait = Integer.parseInt( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) );
				}
				
				NetworkTimeChecker checker = new NetworkTimeChecker(3, timeToWait);
				
				// Same retry, timeout-store and error scheme as request; only the handling of a
				// good reply differs.
				while(checker.shouldRetry()) {
					long st = System.currentTimeMillis();
					try {
						URL connectUrl = null;

						connectUrl = new URL(mUrl);
						
						con = (HttpURLConnection)connectUrl.openConnection();

						if(con instanceof HttpsURLConnection)
						{
							((HttpsURLConnection)con).setHostnameVerifier(new HostnameVerifier() {
								public boolean verify(String host, SSLSession session) {
									return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
								}
							});
						}
						
						con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						PeppermintLog.i("Accept-Language : "+ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
						con.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
						con.setConnectTimeout((int)checker.getTimeToWait());
						con.setRequestMethod("POST");

						con.setDoInput(true);
						con.setDoOutput(true);

						OutputStream os = con.getOutputStream();
						os.write(jsonStr.getBytes());
						os.flush();
						os.close();

						int ResponseCode = con.getResponseCode();

						PeppermintLog.i("ResponseCode="+ResponseCode);

				    	InputStream in = null; 
				    	if( ResponseCode >= 400 ) {
				    		in = con.getErrorStream();
				    	}
				    	else {
				    		in = con.getInputStream();
				    	}

					   	ByteArrayOutputStream baos = new ByteArrayOutputStream();
					    byte[] buf = new byte[8096];
					    int nread = 0;

					    while ((nread = in.read(buf)) > 0) {
					        baos.write(buf, 0, nread);
					    }

					    mResponseJSONString = baos.toString();

						PeppermintLog.i( "response="+mResponseJSONString );

						long et = System.currentTimeMillis();
						
						checker.setTimeToWait( (int)(et - st) );
						
						NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
						NetworkTimeoutProperties.storeProperties();
						
						// stop retry
						checker.stopRetry();

						JSONObject r;
						
						try {
							r = new JSONObject( mResponseJSONString );
							// For guest/auth the guest_uid from the request is copied into the
							// reply so the callback receives it.
							if (mType.equals("guest/auth")) {
								r.put("guest_uid", jObj.optString("guest_uid"));
							}
						} catch( JSONException e ) {
							r = new JSONObject();
							r.put( "type", mType );
							r.put( "error_code", 2101 );
							r.put( "error_msg", "Invalid JSON Format" );
						}

						// Decided from the sub-path the caller passed, not from mType, since mType
						// was replaced with the guest type.
						if(subPath.equals("guest/key")) {
							if (r.has("public_key")) {	
								if(con != null) {
									con.disconnect();
								}
								// The key reply, which carries public_key and possibly signature,
								// becomes the input of the encrypted call; that call's worker runs
								// the callback, so nothing is delivered here.
								requestGuestSyncWithKey(requestUrl, getGuestGenereateOrLoginSubPath(mType), mType, r,responseCallback);
							} else {
								// Without a key, the reply is turned into error 2000 labelled with
								// the guest type.
								if (r.has("type")) {
									r.remove("type");
								}
								try {
									r.put( "type", mType );
									r.put( "error_code", 2000 );
									r.put( "error_msg", "can not find key" );
									responseCallback.run( r );
								} catch( Exception e ) {
									PeppermintLog.i("json put type exception (about guest key)");
									e.printStackTrace();
								}
							}
						} else {
							// Only v2 replies are enriched. "user/me" and hub-uid APIs describe
							// one user, and other v2 APIs may carry a list.
							if (subPath.contains(PeppermintURL.PEPPERMINT_V2_URL)) {
								//uid, user{hub_uid}
								if (mType.equals("user/me") || PeppermintURL.isUserHubUidApi(mType)) {
									if(con != null) {
										con.disconnect();
									}
									
									// A reply without "uid" is an error or empty result and is
									// passed on at once with its label set.
									if (r.has("uid")) {
										// start - process multi
										setUserInfo(r, mType);
										// setUserInfo must run before getRequestUserProfileCnt,
										// and the count must be set before requestUserProfile,
										// since the completion check compares against it.
										profileGetUserReqCnt = 0;
										profileGetUserMaxReqCnt = getRequestUserProfileCnt(r);
										PeppermintLog.i("profileGetUserMaxReqCnt(single user data) : "+profileGetUserMaxReqCnt);
										// Chunk index 0 is the only call; when it returns, the
										// count reaches the maximum and the enriched reply is
										// delivered.
										requestUserProfile(requestUrl, "profile/get-user", mType, r, 0, responseCallback);
										// end - process multi
									} else {
										if (r.has("type")) {
											r.remove("type");
										}
										try {
											r.put( "type", mType );
											responseCallback.run( r );
										} catch( Exception e ) {
											PeppermintLog.i("json put type exception (about user/me, user{hub_uid} error)");
											e.printStackTrace();
										}
										PeppermintLog.i("new response(about v2 api) : "+r.toString());
									}
								} else {
									// process multi
									if(con != null) {
										con.disconnect();
									}
								
									// Lists are looked up in the order user_list, friend_list,
									// receive_list; the first key found is the one used.
									if (r.has(UserInfo_UserList) || r.has(UserInfo_FriendList) ||r.has(UserInfo_ReceiveList)) {
										// start - process multi
										setUserInfo(r, mType);
										profileGetUserReqCnt = 0;
										profileGetUserMaxReqCnt = getRequestUserProfileCnt(r);
										PeppermintLog.i("profileGetUserMaxReqCnt(Multi users data) : "+profileGetUserMaxReqCnt);
										// Each call blocks until its profile request ends, so
										// chunks run one after another on this worker; the final
										// one delivers the merged reply.
										for (int i=0; i<profileGetUserMaxReqCnt; i++) {
											requestUserProfile(requestUrl, "profile/get-user", mType, r, i, responseCallback);
										}
										// end - process multi
									} else {
										if (r.has("type")) {
											r.remove("type");
										}
										try {
											r.put( "type", mType );
											responseCallback.run( r );
										} catch( Exception e ) {
											PeppermintLog.i("json put type exception (about user/me, user{hub_uid} error)");
											e.printStackTrace();
										}
										PeppermintLog.i("new response(about v2 api): "+r.toString());
										// end - process multi
									}
								}
							} else {
								// Non-v2 replies go to the callback unchanged.
								responseCallback.run( r );
							}
						}
				    } catch (SocketTimeoutException e) {
				    	e.printStackTrace();
				    	
				    	try {
				    		checker.errorOccured();
				    	} catch (Exception ex) {
				    		// give up and report the timeout
				    		PeppermintLog.i( "PeppermintRequest request : " + ex.toString() );

				    		long et = System.currentTimeMillis();

				    		checker.setTimeToWait( (int)(et - st) );

				    		NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
				    		NetworkTimeoutProperties.storeProperties();

				    		// stop retry
				    		checker.stopRetry();

				    		JSONObject r = new JSONObject();

				    		try {
				    			r.put( "type", mType );
				    			r.put( "error_code", 2100 );
				    			r.put( "error_msg", "Connection Timeout" );
				    		} catch(JSONException je) {
				    			je.printStackTrace();
				    		}
				    		responseCallback.run(r);
				    	}
				    } catch (Exception e) {
				    	e.printStackTrace();
				    	// stop retry
						checker.stopRetry();

				    	JSONObject r = new JSONObject();
				    	
				    	try {
				    		r.put( "type", mType );
				    		r.put( "error_code", 2000 );
				    		r.put( "error_msg", e.toString() );
				    	} catch ( JSONException je ) {
				    		je.printStackTrace();
				    	}
				    	
						responseCallback.run( r );						
					} finally{
						if(con != null)
						{
							PeppermintLog.i( "connection is not null. so try to disconnect." );
							con.disconnect();
						}
					}
				}
			}
		}).start();

		return this;
	}



/**
 * Requests profile data for one chunk of uids, merges it into userInfo and blocks the calling
 * thread until its worker ends. It never reports errors itself. After every call, successful or
 * not, the completion count rises, and when it equals profileGetUserMaxReqCnt the merged userInfo
 * is delivered once and the merge state is reset.
 */
public PeppermintRequest requestUserProfile(final String url, final String subPath,final String originSubPath, final JSONObject jObj, final int requestCnt, final PeppermintCallback responseCallback){
	PeppermintLog.i("requestUserProfile");

	// Profile lookups go to the separate profile API base URL instead of the caller's url.
	if (subPath.equals("profile/get-user")) {
		mUrl = PeppermintURL.PEPPERMINT_PROFILE_API_URL + subPath;
		PeppermintLog.i("requestUserProfile mUrl : "+mUrl);
	} else {
		mUrl = url + subPath;
	}

	PeppermintLog.i("requestUserProfile url = " + url + ", subPath = " + subPath + ", jObj = " + jObj +", requestCnt = "+ requestCnt +", originSubPath = "+originSubPath);
	
	// The label stays the original API type so the delivered reply keeps it.
	mType = originSubPath;
	
	Thread t  = new Thread( new Runnable() {
		@Override
		public void run() {
			String jsonStr = jObj==null ? "" : jObj.toString();

			JSONObject jsonData = new JSONObject();

			if (subPath.equals("profile/get-user")) {
				try {
					PeppermintLog.i("requestUserProfile profile/get-user");

					jsonData.put ("hive_country",  ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).getHiveCountry());
					ArrayList<String> uidList = new ArrayList<String>();
					
					// requestCnt selects the chunk, for example index 1 of a 650-entry list gives
					// uids 300 to 599.
					uidList = getUidList(mType, jObj, requestCnt);
					
					// One uid is sent as a plain string, several as a JSON array, and none (an
					// empty list or a failed extraction) as JSON null.
					if(uidList != null && uidList.size() == 1) {
						PeppermintLog.i( "requestUserProfile only one uid" );
						jsonData.put ("user_id",  uidList.get(0));						
					} else if(uidList != null && uidList.size() > 1) {
						PeppermintLog.i( "requestUserProfile uid list (size : " + uidList.size() +")");
						jsonData.put ("user_id",  new JSONArray(uidList));						
					} else {
						// A failure while building leaves an empty object, which is still posted.
						jsonData.put ("user_id",  JSONObject.NULL);
					}
				} catch (Exception e) {
					PeppermintLog.i( "exception : put json data exception for profile API" );
					e.printStackTrace();
					jsonData = new JSONObject();
				}
			}


			PeppermintLog.i("profile/get-user request data : "+jsonData.toString());

        	HttpURLConnection con = null;
			
			NetworkTimeoutProperties.loadProperties();
			
			int timeToWait = 0;
			if( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) == null ) {
				timeToWait = (int)NetworkTimeChecker.MIN_TIME_TO_WAIT;
			} else {
				timeToWait = Integer.parseInt( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) );
			}
			
			NetworkTimeChecker checker = new NetworkTimeChecker(3, timeToWait);
			
			while(checker.shouldRetry()) {
				long st = System.currentTimeMillis();
				try {
					URL connectUrl = null;

					connectUrl = new URL(mUrl);

					con = (HttpURLConnection)connectUrl.openConnection();

					if(con instanceof HttpsURLConnection)
					{
						((HttpsURLConnection)con).setHostnameVerifier(new HostnameVerifier() {
							public boolean verify(String host, SSLSession session) {
								return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
							}
						});
					}
					
					con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					PeppermintLog.i("Accept-Language : "+ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
					con.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
					con.setConnectTimeout((int)checker.getTimeToWait());
					con.setRequestMethod("POST");

					con.setDoInput(true);
					con.setDoOutput(true);

					OutputStream os = con.getOutputStream();
					// Posts the built profile payload, not jObj.
					os.write(jsonData.toString().getBytes());
					os.flush();
					os.close();

					int ResponseCode = con.getResponseCode();

					PeppermintLog.i("ResponseCode="+ResponseCode);

			    	InputStream in = null; 
			    	if( ResponseCode >= 400 ) {
			    		in = con.getErrorStream();
			    	}
			    	else {
			    		in = con.getInputStream();
			    	}

				   	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    byte[] buf = new byte[8096];
				    int nread = 0;

				    while ((nread = in.read(buf)) > 0) {
				        baos.write(buf, 0, nread);
				    }

				    mResponseJSONString = baos.toString();

					PeppermintLog.i( "response="+mResponseJSONString );
					PeppermintLog.i( "asyncRequest, timestamp(end) : "+System.currentTimeMillis() );

					long et = System.currentTimeMillis();
					
					checker.setTimeToWait( (int)(et - st) );
					
					NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
					NetworkTimeoutProperties.storeProperties();
					
					// stop retry
					checker.stopRetry();

					JSONObject r;
					try {
						r = new JSONObject( mResponseJSONString );

						// optInt returns 0 when result_code is absent, so a reply without it is
						// merged like a success.
						if ((r.optInt("result_code")) == 0) {
							// Writes names and pictures into userInfo in place; a failed or
							// non-zero reply leaves it as it was.
							userInfo = renewProfileImageAndName(userInfo, r);
						}
						} catch( JSONException e ) {
							e.printStackTrace();
							PeppermintLog.i( "response data JSONException" );
						}
			    } catch (SocketTimeoutException e) {
			    	e.printStackTrace();
			    	
			    	try {
			    		// When retries run out no callback runs here; the count step after join
			    		// still counts this chunk as done.
			    		checker.errorOccured();
			    	} catch (Exception ex) {
			    		// give up retrying
			    		PeppermintLog.i( "PeppermintRequest request : " + ex.toString() );

			    		long et = System.currentTimeMillis();

			    		checker.setTimeToWait( (int)(et - st) );

			    		NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
			    		NetworkTimeoutProperties.storeProperties();

			    		// stop retry
			    		checker.stopRetry();
			    	}
			    } 
			    catch (Exception e) {
			    	// Other exceptions end the attempt silently, leaving userInfo unmerged for
			    	// this chunk.
			    	e.printStackTrace();
					// stop retry
					checker.stopRetry();

			    } finally{
					if(con != null)
					{
						PeppermintLog.i( "connection is not null. so try to disconnect." );
						con.disconnect();
					}
				}
			}
		}
	});
	t.start();
	
	try {
		// Waiting here keeps chunk requests sequential and makes the counter update below happen
		// on a single thread.
		t.join();
		
		profileGetUserReqCnt = profileGetUserReqCnt + 1;
		
		PeppermintLog.i("requestUserProfile, now profileGetUserReqCnt : "+profileGetUserReqCnt + ", profileGetUserMaxReqCnt : "+profileGetUserMaxReqCnt);

		// With 650 users the maximum is 3, so only the third completed call delivers the reply.
		if (profileGetUserReqCnt == profileGetUserMaxReqCnt) {
			PeppermintLog.i("requestUserProfile, finally response, userInfo : "+userInfo.toString());
			responseCallback.run( userInfo );

			// Clearing the merge state lets the same instance start a new chain with fresh counts.
			userInfo =null;
			userInfoListKey = null;
			
			profileGetUserMaxReqCnt = 0;
			profileGetUserReqCnt =0;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}

	return this;
}

/**
 * Builds the signed guest generate or login payload, RSA-encrypts it with the server's public key
 * and posts the cipher text. The callback gets the server reply labelled with originSubPath, or
 * error 2000 if building or encrypting fails, with the same 2100 and 2101 cases as request.
 */
public PeppermintRequest requestGuestSyncWithKey(final String url, final String subPath,final String originSubPath,final JSONObject jObj, final PeppermintCallback responseCallback){
	PeppermintLog.i("requestGuestGenerate" + " url = " + url + ", subPath = " + subPath + ", jObj = " + jObj + ", originSubPath = " + originSubPath);
	
	
	mUrl = url + subPath;
	
	mType = originSubPath;
	
	
	new Thread(new Runnable() {
		@Override
		public void run() {
			String jsonStr = jObj==null ? "" : jObj.toString();

			JSONObject jsonData = new JSONObject();

			// Login is always built and encrypted; generate only when jObj has content. For any
			// other sub-path, such as the empty string from getGuestGenereateOrLoginSubPath, the
			// original JSON text of jObj is posted as is.
			if ((!TextUtils.isEmpty(jsonStr) &&	(subPath.equals("guest/generate"))) || 
												(subPath.equals("guest/login"))  ) {

					try {
						// The signature comes from the key reply that was passed in as jObj.
						jsonData.put ("signature",  jObj.optString("signature"));
						jsonData.put ("appid",  Peppermint.getAppId()); 
						jsonData.put ("did",  ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).getDID());	
						jsonData.put ("native_version",  Peppermint.getVersion()); 
						jsonData.put ("hive_country",  ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).getHiveCountry());
						//set expire_time
						Long tsLong = System.currentTimeMillis()/1000;
						// Sent as the current Unix time in whole seconds, as a string.
						jsonData.put ("expire_time",  tsLong.toString());

						if (subPath.equals("guest/login")) {
							jsonData.put ("guest_uid",  jObj.optString("guest_uid"));
						}
					} catch (Exception e) {
						PeppermintLog.i( "exception : put json data exception for GUEST API" );
						e.printStackTrace();
						
						JSONObject r = new JSONObject();
						try {
							r.put( "type", mType );
							r.put( "error_code", 2000 );
							r.put( "error_msg", "set json data error" );
						} catch ( JSONException je ) {
							PeppermintLog.i("put json exception1" );
							je.printStackTrace();
						}
						
						responseCallback.run(r);
						return;
					}

				PeppermintLog.i("RSA Encrypt start, plain data : "+jsonData.toString());
				try {
					// The public key from the key reply encrypts the whole payload; any failure
					// stops the method before a connection is opened.
					jsonStr = PeppermintEncryption.RsaEncrypt( jsonData.toString(), jObj.optString("public_key") );
				} catch(Exception e) {
					PeppermintLog.i( "exception : encrypt exception for GUEST API" );
					e.printStackTrace();
					
					JSONObject r = new JSONObject();
					try {
						r.put( "type", mType );
						r.put( "error_code", 2000 );
						r.put( "error_msg", "encrypt error" );
					} catch ( JSONException je ) {
						PeppermintLog.i("put json exception2" );
						je.printStackTrace();
					}
					
					responseCallback.run(r);
					return;
				}
				PeppermintLog.i("RSA Encrypt end, cipher data : "+jsonStr.toString());
			}


        	HttpURLConnection con = null;
			
			NetworkTimeoutProperties.loadProperties();
			
			int timeToWait = 0;
			if( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) == null ) {
				timeToWait = (int)NetworkTimeChecker.MIN_TIME_TO_WAIT;
			} else {
				timeToWait = Integer.parseInt( NetworkTimeoutProperties.getProperty( "peppermint_rq" ) );
			}
			
			NetworkTimeChecker checker = new NetworkTimeChecker(3, timeToWait);
			
			while(checker.shouldRetry()) {
				long st = System.currentTimeMillis();
				
				try {
					URL connectUrl = null;

					connectUrl = new URL(mUrl);

					con = (HttpURLConnection)connectUrl.openConnection();

					if(con instanceof HttpsURLConnection)
					{
						((HttpsURLConnection)con).setHostnameVerifier(new HostnameVerifier() {
							public boolean verify(String host, SSLSession session) {
								return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
							}
						});
					}
					
					con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					PeppermintLog.i("Accept-Language : "+ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
					con.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage()+"-"+Locale.getDefault().getCountry());
					con.setConnectTimeout((int)checker.getTimeToWait());
					con.setRequestMethod("POST");

					con.setDoInput(true);
					con.setDoOutput(true);

					OutputStream os = con.getOutputStream();
					// The body is the encrypted string, not JSON text.
					os.write(jsonStr.getBytes());
					os.flush();
					os.close();

					int ResponseCode = con.getResponseCode();

					PeppermintLog.i("ResponseCode="+ResponseCode);

			    	InputStream in = null; 
			    	if( ResponseCode >= 400 ) {
			    		in = con.getErrorStream();
			    	}
			    	else {
			    		in = con.getInputStream();
			    	}

				   	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    byte[] buf = new byte[8096];
				    int nread = 0;

				    while ((nread = in.read(buf)) > 0) {
				        baos.write(buf, 0, nread);
				    }

				    mResponseJSONString = baos.toString();

					PeppermintLog.i( "response="+mResponseJSONString );
					PeppermintLog.i( "asyncRequest, timestamp(end) : "+System.currentTimeMillis() );

					long et = System.currentTimeMillis();
					
					checker.setTimeToWait( (int)(et - st) );
					
					NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
					NetworkTimeoutProperties.storeProperties();
					
					// stop retry
					checker.stopRetry();

					JSONObject r;
					try {
						r = new JSONObject( mResponseJSONString );
							
						// A generate reply loses its "type" so the original guest label can be set
						// below.
						if (r.has("type") && r.optString("type").equals("guest/generate")) {
							r.remove("type");
						} else if (r.has("type") && r.optString("type").equals("guest/login")) {
							// After a login reply with a guest_uid, that uid is stored as the
							// current user and a login funnel log is sent.
							if (r.has("guest_uid")) {
								ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).setUID(r.optString("guest_uid"));
								
								C2SAnalyticsManager.getInstance().sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN);
								PeppermintLog.i("requestGuestSyncWithKey, send Funnels Guest uid success.");	
							}

							// The guest token is saved into the stored cookie-type data and then
							// removed from the reply, so the callback never sees it.
							if (r.has("peppermint_guest")) {		
								
								JSONObject jsonDataReqForGetPeppermintGuest = new JSONObject();
								jsonDataReqForGetPeppermintGuest.put( "peppermint_guest", r.getString("peppermint_guest"));
								ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).setCookieTypeDataToPropForPeppermint( jsonDataReqForGetPeppermintGuest , false);	
								r.remove("peppermint_guest");

								// Stored session values for another login type are dropped once
								// the guest token is saved.
								ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).removeCookieTypeDataToProp(Arrays.asList("peppermint", "auth_by", "sessionkey", "uid" ));	

								PeppermintLog.i( "requestGuestSyncWithKey, set peppermint_guest" );
							}
						}

						// The reply is labelled with the original type, for example "guest/create"
						// instead of "guest/generate".
						r.put( "type", mType );
					} catch( JSONException e ) {
						r = new JSONObject();
						r.put( "type", mType );
						r.put( "error_code", 2101 );
						r.put( "error_msg", "Invalid JSON Format" );
			        }
					responseCallback.run( r );
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
			    	
			    	try {
			    		checker.errorOccured();
			    	} catch (Exception ex) {
			    		// give up and report the timeout
			    		PeppermintLog.i( "PeppermintRequest request : " + ex.toString() );

			    		long et = System.currentTimeMillis();

			    		checker.setTimeToWait( (int)(et - st) );

			    		NetworkTimeoutProperties.setProperty( "peppermint_rq", String.valueOf( checker.getTimeToWait() ) );
			    		NetworkTimeoutProperties.storeProperties();

			    		// stop retry
			    		checker.stopRetry();

			    		JSONObject r = new JSONObject();

			    		try {
			    			r.put( "type", mType );
			    			r.put( "error_code", 2100 );
			    			r.put( "error_msg", "Connection Timeout" );
			    		} catch(JSONException je) {
			    			je.printStackTrace();
			    		}
			    		responseCallback.run(r);
			    	}
				} catch (Exception e){
					e.printStackTrace();

					// stop retry
					checker.stopRetry();

					JSONObject r = new JSONObject();
					try {
						r.put( "type", mType );
						r.put( "error_code", 2000 );
						r.put( "error_msg", e.toString() );
					} catch ( JSONException je ) {
			    		je.printStackTrace();
			    	} 
					responseCallback.run(r);
			    } finally{
					if(con != null)
					{
						PeppermintLog.i( "connection is not null. so try to disconnect." );
						con.disconnect();
					}
				}
			}
		}
	}).start();

	return this;
}



	/**
	 * Returns the uids of chunk requestCnt from the list under userInfoListKey, or the single
	 * top-level "uid" when there is no list key. Returns null for an empty list or any JSON error.
	 */
	private ArrayList<String> getUidList(String originSubPath, JSONObject jsonObject, int requestCnt) {
		PeppermintLog.i("getUidList");
		ArrayList<String> uidList = new ArrayList<String>();

		try {
			// Depends on getRequestUserProfileCnt having set userInfoListKey for this same reply.
			if (!TextUtils.isEmpty(userInfoListKey)) {
				PeppermintLog.i("getUidList, listKey : "+userInfoListKey);

				JSONArray listKeyData = jsonObject.getJSONArray(userInfoListKey);

				// An empty list gives null, which requestUserProfile sends as a null user_id.
				if (listKeyData.length()==0) {
					return null;
				}

				// The window is [requestCnt*300, (requestCnt+1)*300). For 650 entries, index 2
				// starts at 600 and stops at 649 via the break below, giving 50 uids.
				for (int i=requestCnt*ProfileGetUser_MAX_UidListSize; i<(requestCnt+1)*ProfileGetUser_MAX_UidListSize; i++) {
					PeppermintLog.i("listKey cnt : "+i);
					uidList.add(listKeyData.getJSONObject(i).optString("uid"));
					// Stops at the last list entry, so a short final chunk never reads past the
					// array's end.
					if ((listKeyData.length()-1) == i) {
						break;
					}
				}

			} else {
				PeppermintLog.i("getUidList, not listKey, only one uid");
				// optString gives "" when "uid" is missing, so a single empty uid is sent.
				uidList.add(jsonObject.optString("uid"));
			}
		} catch(Exception e) {
			PeppermintLog.i("getUidList exception");
			e.printStackTrace();
			uidList = null;
		}

		return uidList;
	}
	
	/**
	 * Chooses userInfoListKey from the reply and returns how many profile calls are needed:
	 * ceil(list length / 300), with at least 1. It returns 1 for an empty list, for a reply with
	 * no list key and for any JSON error.
	 */
	private int getRequestUserProfileCnt(JSONObject jsonObject) {
		PeppermintLog.i("getRequestUserProfileCnt");

		JSONArray listKeyData = new JSONArray();

		// Checked in this order; a reply holding several lists uses only the first one found.
		if (jsonObject.has(UserInfo_UserList)) {
			userInfoListKey = UserInfo_UserList;
		} else if (jsonObject.has(UserInfo_FriendList)) {
			userInfoListKey = UserInfo_FriendList;
		} else if (jsonObject.has(UserInfo_ReceiveList)) {
			userInfoListKey = UserInfo_ReceiveList;
		} else {
			// Empty means one user, which the helpers below recognise through TextUtils.isEmpty.
			userInfoListKey = "";
		}

		try {
			if (!TextUtils.isEmpty(userInfoListKey)) {
				PeppermintLog.i("getRequestUserProfileCnt, listKey : "+userInfoListKey);

				listKeyData = jsonObject.getJSONArray(userInfoListKey);

				if (listKeyData != null) {
					// An empty list still needs one call so the completion count can reach its
					// maximum and the reply is delivered.
					if (listKeyData.length()==0) {
						return 1;
					}

					// Examples: 650 % 300 = 50, so 650 / 300 + 1 = 3 calls; 600 % 300 = 0, so
					// exactly 2.
					int remainder = listKeyData.length() % ProfileGetUser_MAX_UidListSize;
					if (remainder > 0) {
						return (listKeyData.length() / ProfileGetUser_MAX_UidListSize) + 1;
					} else {
						return (listKeyData.length() / ProfileGetUser_MAX_UidListSize);
					}
				}


			} else {
				PeppermintLog.i("getRequestUserProfileCnt, not listKey, only one uid");
			}
		} catch(Exception e) {
			e.printStackTrace();
			PeppermintLog.i("getRequestUserProfileCnt exception");
		}

		// The one-user and error cases reach here with a single call.
		return 1;
	}

	/**
	 * Makes jData the reply to enrich and labels it with mType, replacing any "type" the server
	 * sent.
	 */
	private void setUserInfo(JSONObject jData, String mType) {
		PeppermintLog.i("setUserInfo");
		try {
			// userInfo is the same object as jData, so later changes also appear in the caller's
			// reference.
			userInfo = jData;

			if (userInfo.has("type")) {
				userInfo.remove("type");
			}

			userInfo.put("type", mType);
		} catch(Exception e) {
			e.printStackTrace();
			PeppermintLog.i("setUserInfo exception");
		}

		PeppermintLog.i("setUserInfo, userInfo : "+userInfo.toString());
	}

	/**
	 * Copies profile_img and profile_name from the profile reply's "data" array onto matching
	 * users as "picture" and "name". It returns the userInfo it was given, changed in place even
	 * when an exception stops it partway.
	 */
	private JSONObject renewProfileImageAndName(JSONObject userInfo, JSONObject profileInfo) {
		PeppermintLog.i("renewProfileImageAndName");

		JSONObject returnJSONObject = new JSONObject();

		try {
			PeppermintLog.i("renewProfileImageAndName, match data");

			// Uses the list key chosen by getRequestUserProfileCnt.
			if (!TextUtils.isEmpty(userInfoListKey)) {
				PeppermintLog.i("renewProfileImageAndName, process list("+userInfoListKey+") data");

				JSONArray listKeyData = userInfo.getJSONArray(userInfoListKey);
				JSONArray listKeyData2 = profileInfo.getJSONArray("data");

				// Every list entry is compared with every profile entry, so one chunk's reply only
				// updates the users whose uid it contains.
				for (int i=0; i<listKeyData.length(); i++) {
					for (int k=0; k<listKeyData2.length(); k++) {
						// A list entry's "uid" is matched against a profile entry's "user_id";
						// every match overwrites both fields.
						if (listKeyData.getJSONObject(i).optString("uid").equals(listKeyData2.getJSONObject(k).optString("user_id"))) {
							PeppermintLog.i("renewProfileImageAndName. renewing..");
							userInfo.getJSONArray(userInfoListKey).getJSONObject(i).put("picture", listKeyData2.getJSONObject(k).optString("profile_img"));
							userInfo.getJSONArray(userInfoListKey).getJSONObject(i).put("name", listKeyData2.getJSONObject(k).optString("profile_name"));
						}
					}
				}
			} else {
				PeppermintLog.i("renewProfileImageAndName, process only one uid");

				JSONArray listKeyData2 = profileInfo.getJSONArray("data");

				// In the one-user case only the first profile entry is compared, and a missing or
				// empty "data" array throws into the catch below.
				if (userInfo.optString("uid").equals(listKeyData2.getJSONObject( 0).optString("user_id"))) {
					PeppermintLog.i("renewProfileImageAndName, renewing...");
					userInfo.put("picture", listKeyData2.getJSONObject(0).optString("profile_img"));
					userInfo.put("name", listKeyData2.getJSONObject(0).optString("profile_name"));
				}
			}

		} catch (Exception e) {
			PeppermintLog.i("renewProfileImageAndName exception");
			e.printStackTrace();
		}
		// The merged object replaces the field at the call site, so returning the argument keeps
		// the same instance.
		returnJSONObject = userInfo;

		return returnJSONObject;
	}

	/**
	 * Maps the guest key call's type to the encrypted endpoint: "guest/create" to "guest/generate"
	 * and "guest/auth" to "guest/login".
	 */
	private String getGuestGenereateOrLoginSubPath(String type) {
		PeppermintLog.i("getGuestGenereateOrLoginSubPath");

		if (!TextUtils.isEmpty(type)) {
			if (type.equals("guest/create")) {
				return "guest/generate";
			} else if (type.equals("guest/auth")) {
				return "guest/login";
			}
		}
		// Any other or empty type gives "", which makes requestGuestSyncWithKey post to the base
		// URL without encryption.
		return "";
	}


	/**
	 * Overwrites cookies.appid in jsonData with Peppermint.getAppId() when they differ. It changes
	 * the object in place and returns nothing.
	 */
	private void changeCookiesAppId(JSONObject jsonData) {
		PeppermintLog.i("changeCookiesAppId");

		//compare with current appid.

		try {
			PeppermintLog.i("changeCookiesAppId jsonData (before) : "+jsonData);

			// A null payload or one without "cookies" passes through unchanged.
			if (jsonData != null && jsonData.has("cookies")) {
				JSONObject cookieData = jsonData.getJSONObject("cookies");		// get cookie data
				// A cookies object with no appid throws here and the catch leaves the payload
				// unchanged.
				String originCookiesAppId = cookieData.getString("appid"); 		// get appid
				PeppermintLog.i("changeCookiesAppId originCookiesAppId : "+originCookiesAppId);

				// Only a differing value is replaced, so a matching appid is left as it is.
				if (!originCookiesAppId.equals(Peppermint.getAppId())){
					cookieData.put ("appid",  Peppermint.getAppId()); 	// change appid
					PeppermintLog.i("changeCookiesAppId appid change");
				} else {
					PeppermintLog.i("changeCookiesAppId appid do not change (same)");
				}
			}

			PeppermintLog.i("changeCookiesAppId jsonData (after) : "+jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
			PeppermintLog.i("changeCookiesAppId exception");
		}
	}
    
}
