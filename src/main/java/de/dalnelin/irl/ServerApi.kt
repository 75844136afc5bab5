package de.dalnelin.irl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * API client for the stream backend.
 * Coordinates stream lifecycle: start → heartbeat → stop.
 */
object ServerApi {

    /** The system property irl.backend points the app at another backend, such as a stand-in. */
    val BASE_URL: String get() = System.getProperty("irl.backend", "https://stream-backend.example")
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    data class StreamInfo(val srtPort: Int, val serverIp: String)

    /** POSTs the JSON body to the given path on the IO dispatcher. */
    private suspend fun post(path: String, body: JSONObject): Response = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(BASE_URL + path)
            .post(body.toString().toRequestBody(JSON))
            .build()
        // execute() blocks the thread, which is why this runs on the IO dispatcher.
        client.newCall(request).execute()
    }

    /**
     * Start a stream. Returns stream info with the SRT port.
     * Throws on failure.
     */
    suspend fun startStream(streamKey: String): StreamInfo {
        val body = JSONObject().put("stream_key", streamKey)
        val response = post("/api/stream/start", body)
        // A null body throws NullPointerException, and text that is not a JSON object makes the
        // JSONObject constructor throw JSONException; either way the caller sees a failure, not
        // defaults.
        val json = JSONObject(response.body!!.string())

        // A missing "ok" field counts as false, so the server must send ok=true explicitly for a
        // start to succeed.
        if (!json.optBoolean("ok")) {
            throw Exception(json.optString("error", "start failed"))
        }

        return StreamInfo(
            srtPort = json.optInt("srt_port", 5200),
            serverIp = json.optString("server_ip", "203.0.113.10"),
        )
    }

    /** Stop a stream. Errors are ignored. */
    suspend fun stopStream(streamKey: String) {
        // runCatching also swallows CancellationException, so cancelling the calling coroutine
        // during stop does not propagate from here.
        runCatching {
            val body = JSONObject().put("stream_key", streamKey)
            post("/api/stream/stop", body).close()
        }
    }

    /** Send heartbeat. Errors are ignored. */
    suspend fun heartbeat(streamKey: String) {
        runCatching {
            val body = JSONObject().put("stream_key", streamKey)
            post("/api/stream/heartbeat", body).close()
        }
    }
}
