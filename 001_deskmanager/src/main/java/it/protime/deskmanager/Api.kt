package it.protime.deskmanager

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// The phone's calls to the PC: here the phone is the client, reaching the HTTP server of the
// paired PC.
//
// Two clients:
//   - `http` carries the ordinary calls (pair, state, decide, reply, ...).
//   - `channel` is built from `http` with newBuilder, so it shares its interceptor, connection
//     pool and dispatcher, but has a longer readTimeout (90 s instead of 60 s).
object Api {
    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            // One header on every call rather than on every builder.
            chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "DeskManager-Android/${BuildConfig.VERSION_NAME}").build())
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    val channel: OkHttpClient =
        // Same pool, dispatcher and interceptor as `http`; only the readTimeout differs.
        http.newBuilder().readTimeout(90, TimeUnit.SECONDS).build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Exchange the code for the key. Throws [Rejected] on a non-success status. */
    fun pair(url: String, code: String, name: String, fcm: String?): Pairing {
        val body = JSONObject()
            .put("code", code)
            .put("name", name)
            .put("fcm", fcm)
            .toString()
            .toRequestBody(JSON)

        // An empty body is replaced with "{}" because JSONObject("") throws; the body is parsed
        // before the status check so the server's error text can reach Rejected.
        http.newCall(Request.Builder().url("$url/phone/pair").post(body).build()).execute().use { r ->
            val j = JSONObject(r.body?.string().orEmpty().ifEmpty { "{}" })
            if (!r.isSuccessful) throw Rejected(r.code, j.optString("error", "HTTP ${r.code}"))
            // getString throws JSONException when "key" or "id" is absent; only the PC name may be
            // missing and defaults to "".
            return Pairing(
                url = url,
                key = j.getString("key"),
                id = j.getString("id"),
                pc = j.optString("pc", ""),
            )
        }
    }

    fun buildRequest(a: Pairing, path: String): Request.Builder =
        Request.Builder().url(a.url + path).header("Authorization", "Bearer ${a.key}")

    /** The state of the pairing on the PC. A 401 means the pairing was revoked. */
    fun state(a: Pairing): JSONObject {
        // 401 is checked first so a revoked pairing surfaces as Unpaired, not as a generic
        // IOException.
        http.newCall(buildRequest(a, "/phone/state").build()).execute().use { r ->
            if (r.code == 401) throw Unpaired()
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            // Unlike pair and decide, an empty body here is not replaced with "{}", so it throws
            // JSONException.
            return JSONObject(r.body?.string().orEmpty())
        }
    }

    /** Uploads a crash report: a one-line summary and the full text. */
    fun crash(a: Pairing, summary: String, report: String) {
        http.newCall(buildRequest(a, "/phone/crash").post(
            JSONObject().put("summary", summary).put("report", report)
                .toString().toRequestBody(JSON),
        ).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
        }
    }

    /** Fire and forget: the response is closed without being checked. */
    fun updateFcm(a: Pairing, token: String) {
        // execute still throws on network failure; only the HTTP status is ignored. close returns
        // the connection to the pool.
        http.newCall(buildRequest(a, "/phone/fcm")
            .post(JSONObject().put("fcm", token).toString().toRequestBody(JSON))
            .build()).execute().close()
    }

    // ── The dialog ─────────────────────────────────────────────────────────────────────

    /**
     * Resolves an approval with an approve or deny decision. Returns the server's `late` flag
     * (`false` when the reply carries none).
     */
    fun decide(a: Pairing, id: String, approve: Boolean): Boolean {
        http.newCall(buildRequest(a, "/phone/approval")
            .post(JSONObject().put("id", id)
                .put("decision", if (approve) "approve" else "deny")
                .toString().toRequestBody(JSON)).build()).execute().use { r ->
            if (r.code == 401) throw Unpaired()
            val j = JSONObject(r.body?.string().orEmpty().ifEmpty { "{}" })
            if (!r.isSuccessful) throw Rejected(r.code, j.optString("error", "HTTP ${r.code}"))
            // optBoolean yields false when "late" is missing or not a boolean.
            return j.optBoolean("late")
        }
    }

    /** Sends the answer to a question identified by [id]. */
    fun reply(a: Pairing, id: String, answer: String) {
        http.newCall(buildRequest(a, "/phone/answer")
            .post(JSONObject().put("id", id).put("answer", answer)
                .toString().toRequestBody(JSON)).build()).execute().use { r ->
            if (r.code == 401) throw Unpaired()
            if (!r.isSuccessful) {
                throw Rejected(r.code, JSONObject(r.body?.string().orEmpty().ifEmpty { "{}" })
                    .optString("error", "HTTP ${r.code}"))
            }
        }
    }

    /** A location reply carries the position, or `declined` for choosing not to share it. */
    fun sendLocation(a: Pairing, id: String, lat: Double?, lon: Double?, accuracy: Float = 0f) {
        val item = JSONObject().put("id", id)
        // Both coordinates are needed; if either is null the reply is sent as declined. accuracy
        // defaults to 0 when not given.
        if (lat != null && lon != null) {
            item.put("lat", lat).put("lon", lon).put("accuracy", accuracy)
        } else item.put("declined", true)

        http.newCall(buildRequest(a, "/phone/location")
            .post(item.toString().toRequestBody(JSON)).build()).execute().use { r ->
            if (r.code == 401) throw Unpaired()
            if (!r.isSuccessful) {
                throw Rejected(r.code, JSONObject(r.body?.string().orEmpty().ifEmpty { "{}" })
                    .optString("error", "HTTP ${r.code}"))
            }
        }
    }

    // The result of an SMS request, or its error ("no answer" when none is given). The
    // response is closed without being checked.
    fun sms(a: Pairing, id: String, resultText: String?, errorText: String?) {
        val item = JSONObject().put("id", id)
        // A non-null resultText wins even when errorText is also given.
        if (resultText != null) item.put("result", resultText) else item.put("error", errorText ?: "no answer")

        // As with updateFcm, network failures still throw; the status is not checked.
        http.newCall(buildRequest(a, "/phone/sms")
            .post(item.toString().toRequestBody(JSON)).build()).execute().close()
    }
}
