/*
 * Runs a local NanoHTTPD server on localhost that both serves the bundled web app from the
 * "messaging_reloaded" asset folder and relays the app's API calls to the backend named by the
 * NetworkAdaptor singleton. serve picks a handler from the first path segment. API requests are
 * rebuilt as OkHttp requests, sent synchronously, and the reply's status, headers and body are
 * copied back, with gzip bodies unpacked first. Unknown asset paths fall back to index.html.
 */
package seesaw.shadowpuppet.co.seesaw.messaging

import android.content.Context
import android.net.Uri

import com.squareup.okhttp.CacheControl
import com.squareup.okhttp.Headers
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.internal.http.RealResponseBody

import fi.iki.elonen.NanoHTTPD

import java.io.IOException

import seesaw.shadowpuppet.co.seesaw.utils.FileUtils
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor

/**
 * The port is passed to NanoHTTPD and also kept, so URLs built by createServerUrlWithPath point at
 * the port the server listens on.
 */
class JavascriptWebServer(private val context: Context, private val currentPort: Int) : NanoHTTPD(currentPort) {
    companion object {
        /**
         * Returns a port from 50001 to 60000 inclusive (0 gives 50001, 9999 gives 60000); it does
         * not check whether that port is free.
         */
        fun getRandomizedPort(): Int {
            // random offset in [0, 9999] added to the lowest port
            val randomAddendum = (0..9999).random()
            return 50001 + randomAddendum
        }

        /**
         * Builds a "text/plain" response with no body, used for every error and stub reply.
         */
        fun emptyServerResponse(responseStatus: NanoHTTPD.Response.IStatus): NanoHTTPD.Response {
            return NanoHTTPD.newFixedLengthResponse(responseStatus, "text/plain", null)
        }
    }

    private fun getBaseServerUrl(): String {
        return "http://localhost:" + currentPort
    }

    fun createServerUrlWithPath(path: String): String {
        return getBaseServerUrl() + "/" + path
    }

    private fun getGqlUrl(): String {
        // The endpoint is read on every call, so a change in NetworkAdaptor takes effect on the
        // next relayed request.
        val currentApi = NetworkAdaptor.getInstance().apiEndPoint
        return when {
            "" in currentApi -> currentApi.replace("", "")
            currentApi in listOf("https://latest.seesaw.me", "https://qa.seesaw.me", "https://schoolsqa.seesaw.me") -> "https://reloaded-api.latest.seesaw.me"
            currentApi in listOf("https://beta.seesaw.me") -> "https://reloaded-api.beta.seesaw.me"
            else -> "https://reloaded-api.seesaw.me"
        }
    }

    override fun serve(httpSession: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // "/api/..." goes to the relay and "/upload..." gets 501. Everything else goes to the
        // asset handler, including "/", whose empty segment list makes firstOrNull return null.
        return when (Uri.parse(httpSession.uri).pathSegments.firstOrNull()) {
            "" -> handleApiRequest(httpSession)
            "api" -> handleApiRequest(httpSession)
            "upload" -> handleUploadRequest()
            else -> handleFrontendRequest(httpSession)
        }
    }

    private fun handleUploadRequest(): NanoHTTPD.Response {
        return emptyServerResponse(NanoHTTPD.Response.Status.NOT_IMPLEMENTED)
    }

    /**
     * A path such as "/js/app.js" maps to the asset "messaging_reloaded/js/app.js". The open
     * stream is handed to NanoHTTPD, which reads it while sending the chunked reply. A failed open
     * is swallowed so the next fallback can run; 404 comes only when index.html cannot be opened
     * either.
     */
    private fun handleFrontendRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        try {
            val uri = "messaging_reloaded" + session.uri.toString()
            val inputStream = context.assets.open(uri)
            val mimeType = FileUtils.getMimeTypeFromPath(uri)
            return newChunkedResponse(NanoHTTPD.Response.Status.OK, mimeType, inputStream)
        } catch (e: IOException) {}

        // unknown paths fall back to the app's index page
        try {
            val uri = "messaging_reloaded/index.html"
            val inputStream = context.assets.open(uri)
            val mimeType = FileUtils.getMimeTypeFromPath(uri)
            return newChunkedResponse(NanoHTTPD.Response.Status.OK, mimeType, inputStream)
        } catch (e: IOException) {}

        return emptyServerResponse(NanoHTTPD.Response.Status.NOT_FOUND)
    }

    private fun handleApiRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val networkAdaptor = NetworkAdaptor.getInstance()
        val restApiEndpoint = networkAdaptor.apiEndPoint
        val path = session.uri.toString()
        val isGqlRequest = path.startsWith("")
        val backendApiEndpoint = if (isGqlRequest) getGqlUrl() else restApiEndpoint
        val params = session.queryParameterString
        var urlString = backendApiEndpoint + path

        if (params.isNotEmpty()) {
            urlString += "?$params"
        }

        // build headers
        val headers = session.headers
        // Host names the local server, so it is dropped and OkHttp sets it from the target URL.
        // Lowercasing removes it whatever its case.
        val filteredHeaders = headers.filter { it.key.lowercase() != "host" }.toMutableMap()

        // add origin header if requesting GraphQL
        if (isGqlRequest) {
            filteredHeaders["origin"] = if (restApiEndpoint.contains("")) {
                restApiEndpoint
            } else {
                "http://localhost:7999"
            }
        }

        val okHttpHeaders = Headers.of(filteredHeaders)

        // build request
        val requestBuilder = Request.Builder()
            .url(urlString)
            .headers(okHttpHeaders)
            .cacheControl(
                CacheControl.Builder()
                    .noCache()
                    .build()
            )

        // Only POST gets a body. The builder's default method is GET, so other methods are sent as
        // GET.
        when (session.method) {
            NanoHTTPD.Method.POST -> {
                // A POST must carry a parseable Content-Type, because a missing or unparseable one
                // makes these casts throw.
                val contentType = MediaType.parse(okHttpHeaders["content-type"] as String) as MediaType
                val requestBody = if (isGqlRequest) {
                    val jsonBody = mutableMapOf<String, String>()
                    // For a body that is not form data, NanoHTTPD's parseBody puts the raw text
                    // under the "postData" key.
                    session.parseBody(jsonBody)
                    RequestBody.create(contentType, jsonBody["postData"])
                } else {
                    RequestBody.create(contentType, params)
                }

                requestBuilder.method(NanoHTTPD.Method.POST.toString(), requestBody)
            }
            else -> {}
        }

        val okHttpRequest = requestBuilder.build()
        // Blocks the NanoHTTPD worker thread serving this request until the backend answers.
        val response = BasicHTTPClient.INSTANCE.sendSynchronousRequest(okHttpRequest)
        // A status NanoHTTPD has no constant for (such as 422 or 502) is passed on as it came.
        val responseStatus: NanoHTTPD.Response.IStatus = response.code().let { code ->
            NanoHTTPD.Response.Status.lookup(code) ?: object : NanoHTTPD.Response.IStatus {
                override fun getDescription() = "$code ${response.message()}"
                override fun getRequestStatus() = code
            }
        }

        // On a non-2xx answer only the status is passed on; the backend's body and headers are
        // dropped.
        return if (response.isSuccessful) {
            val responseBody = response.body()
            val responseHeaders = response.headers()
            val encoding = responseHeaders["Content-Encoding"]

            // OkHttp leaves a body compressed when the caller supplied Accept-Encoding, as the
            // forwarded headers may. So gzip is unpacked here, and Content-Encoding is left out
            // below to match.
            val unzippedResponseBody = if (encoding?.lowercase() == "gzip") {
                val gzipSource = okio.GzipSource(responseBody.source())
                RealResponseBody(responseHeaders, okio.Okio.buffer(gzipSource))
            } else {
                responseBody
            }

            newChunkedResponse(
                responseStatus,
                responseHeaders["Content-Type"] ?: "application/x-unknown",
                unzippedResponseBody.byteStream()
            ).apply {
                for (headerName in responseHeaders.names().filter {
                    // filters out the Content-Encoding header
                    // because we want the javascript response header to be unzipped
                    it.lowercase() != "content-encoding"
                }) {
                    // Headers.get returns the last value for a name, so only one value per header
                    // name is copied.
                    this.addHeader(headerName, responseHeaders[headerName].toString())
                }
            }
        } else {
            emptyServerResponse(responseStatus)
        }
    }
}
