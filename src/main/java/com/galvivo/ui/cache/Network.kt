/*
 * Performs one blocking HTTP exchange for a Request and returns a Response instead of throwing.
 * sync opens a connection from the request's URL, copies the method, timeouts and headers onto it,
 * and writes the body for every method except GET. It then reads the status, the response headers
 * and the body into the Response, decoding the body first when it is gzip or deflate encoded. The
 * Response starts as Failed and becomes Success only on status 200, while each caught exception
 * rewrites its code and message. The connection is disconnected in finally, and the return there
 * discards any exception still propagating.
 */
package com.galvivo.ui.cache

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

internal object Network {

    fun sync (request: Request) : Response {

        var response = Response(
                request = request,
                result = Result( Result.Code.Failed ) /// 失败
        )

        // Declared outside the try so that finally can disconnect whatever was opened, even when
        // setup throws partway through.
        var conn: HttpURLConnection? = null
        try {
            conn = ( URL(request.url).openConnection() as HttpURLConnection ).apply {

                if ( this is HttpsURLConnection ) {
                    // This verifier only delegates to the default one, so hostname checks behave
                    // exactly as they would without it.
                    hostnameVerifier = HostnameVerifier { hostname, session ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify( hostname, session )
                    }
                }

                requestMethod = request.method.value

                useCaches       = false
                instanceFollowRedirects = true

                /** 超时！ */
                readTimeout     = request.readTimeoutSeconds * 1000
                // Seconds become milliseconds, so the default 30 becomes 30000; HttpURLConnection
                // treats 0 as no timeout.
                connectTimeout  = request.connectTimeoutSeconds * 1000


                /** 添加请求头 */
                for ( (key , value) in request.header ) {
                    // Connection and the agent header below are appended with addRequestProperty,
                    // so if the map holds the same name, that header carries both values.
                    setRequestProperty( key , value )
                }
                // A Content-Type from the header map is the one sent; contentType only fills in
                // when the map has none.
                if ( getRequestProperty("Content-Type") == null ) addRequestProperty("Content-Type", request.contentType.value )
                addRequestProperty("Connection" , "close") /// 短链接
                addRequestProperty("HiveCore-Agent" , "HIVE_Ui_v15.0.4" )

                /** 添加请求体 */
                when (request.method) {

                    Request.MethodType.GET -> {
                        // A GET sends no body, even when request.body is not empty.
                        doOutput = false
                    }

                    else -> {
                        // The declared length must match the bytes written. Fetching outputStream
                        // starts the connection, so every request property has to be set before
                        // this branch runs.
                        setFixedLengthStreamingMode(request.body.size)
                        doOutput = true
                        outputStream.use { out ->
                            out.write(request.body)
                            out.flush()
                        }
                    }
                }

            }

            conn.connect() /// 连接

            // The body runs exactly once, because the break at its end leaves the loop.
            do {
                response.httpStatusCode = conn.responseCode
                response.result.message = conn.responseMessage
                // Any other status, even 201 or 204, leaves the result as Failed, although headers
                // and body are still read.
                if ( response.httpStatusCode == HttpURLConnection.HTTP_OK ) {//http status code == 200 的时候才成立
                    response.result.code = Result.Code.Success
                }

                //处理返回头
                // The null key holds the status line, so it is not stored; only the first value of
                // a repeated header is kept.
                conn.headerFields.forEach { (key, value) ->
                    if ( key != null ) {
                        response.header[ key ] = value[0]
                    }
                }


                // contentEncoding may be null; Kotlin's nullable equals then returns false and the
                // raw stream is used.
                val ins: InputStream = when {
                    conn.contentEncoding.equals("gzip", true) ->
                        GZIPInputStream(conn.inputStream)

                    // Inflater(false) expects zlib-wrapped data, not raw deflate.
                    conn.contentEncoding.equals("deflate", true) ->
                        InflaterInputStream(conn.inputStream, Inflater(false))

                    else ->
                        conn.inputStream
                }


                //处理返回值
                val buf = if (ins is BufferedInputStream){
                    ins
                }else {
                    // Reading is buffered in 8 KiB chunks unless the stream is already buffered.
                    BufferedInputStream(ins, 8 * 1024)
                }

                // Closing the buffered stream also closes the decoder and the connection stream
                // underneath it.
                buf.use { bin ->
                    response.content = bin.readBytes()
                }
                break
            } while ( true )

        } catch ( e: IllegalArgumentException) {
            // MalformedURLException is an IOException, not an IllegalArgumentException, so the
            // order of these two handlers does not matter.
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "IllegalArgumentException : $e"

        } catch ( e: MalformedURLException) {
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "Invalid Url : $e"

        } catch( e: SocketTimeoutException) {
            //有时候连接到一个假 IP 会自动 block，造成连接一直挂起，此时就会抛这个异常
            // SocketTimeoutException is an IOException, so this catch must stay above the generic
            // one to map to Timeout.
            response.result.code = Result.Code.Timeout
            response.result.message = "SocketTimeoutException : $e"

        } catch (e: Exception) {
            response.result.code = Result.Code.Unknown
            // Unlike the other handlers, this one appends to the message, so any status message
            // already read is kept. For example, a 404 makes conn.inputStream throw, giving code
            // Unknown and message "Not Found\n Exception : java.io.FileNotFoundException...", with
            // the headers already stored.
            response.result.message += "\n Exception : $e" /// 追加
        } finally {
            try {
                // Errors while disconnecting are ignored so that the return below always runs.
                conn?.disconnect()
            } catch (e : Exception) {
            }

            // 在 finally 中返回，任何异常都不会向外抛出
            return response
        }
    }



}
