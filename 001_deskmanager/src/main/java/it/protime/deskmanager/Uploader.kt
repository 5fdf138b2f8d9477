/*
 * Both public senders build a request body and pass it to upload, which posts it to /phone/upload
 * on the paired PC with the file name in a header. The JSON reply gives the final name. A 401
 * reply is raised as Unpaired, and any other failure as IOException. The call to execute blocks
 * the calling thread until the reply arrives.
 */
package it.protime.deskmanager

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * Sends files and text to the PC. The file body is streamed from the content resolver.
 *
 * Each send returns the name under which the file landed on the PC.
 */
object Uploader {

    fun send(c: Context, a: Pairing, uri: Uri): String {
        val resolver = c.contentResolver
        // The size is queried before the body is written, so contentLength can report it.
        val size = sizeOf(c, uri)

        val body = object : RequestBody() {
            override fun contentType() =
                (resolver.getType(uri) ?: "application/octet-stream").toMediaTypeOrNull()

            // A value of -1 comes from sizeOf when the provider has no size, and it tells OkHttp
            // the length is unknown.
            override fun contentLength() = size

            override fun writeTo(sink: BufferedSink) {
                // The stream opens only when OkHttp writes the body. A provider that returns null
                // fails the upload.
                resolver.openInputStream(uri)?.use { sink.writeAll(it.source()) }
                    ?: throw IOException("cannot read the file")
            }
        }
        return upload(a, nameOf(c, uri), body)
    }

    /** Text shared toward the PC: saved as a timestamped .txt file on the other end. */
    fun sendText(c: Context, a: Pairing, text: String): String {
        // Locale.ROOT keeps the stamp independent of the device language.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT).format(Date())
        return upload(
            a,
            "${c.getString(R.string.shared_text)} $stamp.txt",
            text.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull()),
        )
    }

    private fun upload(a: Pairing, name: String, body: RequestBody): String {
        // Uri.encode keeps spaces and non-ASCII names valid as a header value, because OkHttp
        // rejects non-ASCII header values.
        val request = Api.buildRequest(a, "/phone/upload")
            .header("X-Filename", Uri.encode(name))
            .post(body)
            .build()

        // The use block closes the response on every path, including the throws below.
        Api.http.newCall(request).execute().use { r ->
            if (r.code == 401) throw Unpaired()
            // An empty body is parsed as {}, so the checks below fall back to their defaults.
            val answer = JSONObject(r.body?.string().orEmpty().ifEmpty { "{}" })
            if (!r.isSuccessful || !answer.optBoolean("ok")) {
                // The server's error text is used first. A 500 reply with an empty body gives
                // "HTTP 500".
                throw IOException(answer.optString("error", "HTTP ${r.code}"))
            }
            // The PC may answer with a different name; without a name field, the requested name is
            // returned.
            return answer.optString("name", name)
        }
    }

    fun nameOf(c: Context, uri: Uri): String {
        c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst() && !it.isNull(0)) return it.getString(0) }
        // When there is no display name, a last segment of primary:Download/a.pdf yields a.pdf.
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    private fun sizeOf(c: Context, uri: Uri): Long {
        c.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst() && !it.isNull(0)) return it.getLong(0) }
        return -1
    }
}
