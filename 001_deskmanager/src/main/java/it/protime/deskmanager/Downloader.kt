package it.protime.deskmanager

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import org.json.JSONObject

/** Scarica i file dal PC col DownloadManager di sistema (in Download/) e ricorda
 *  nelle preferenze l id di ogni download, per apparecchio e file. */
object Downloader {
    private fun dm(c: Context) = c.getSystemService(DownloadManager::class.java)
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("downloads", Context.MODE_PRIVATE)

    /** Chiave "apparecchio:file": lo stesso file id su PC diversi resta distinto. */
    private fun key(p: Pairing, id: String) = "${p.id}:$id"
    /**
     * -1 means no download is recorded, and every caller checks for id < 0.
     */
    private fun id(c: Context, p: Pairing, fileId: String) = prefs(c).getLong(key(p, fileId), -1)
    private fun forget(c: Context, p: Pairing, fileId: String) =
        prefs(c).edit().remove(key(p, fileId)).apply()

    /** Mette in coda il download di [path] dal PC col nome [name] ripulito.
     *  Ritorna l id del download. */
    fun download(c: Context, p: Pairing, path: String, name: String): Long {
        // Characters that are not allowed in file names become "_", so "a/b:c.txt" is saved as
        // "a_b_c.txt". A blank result falls back to "file".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "file" }
        val request = DownloadManager.Request(Uri.parse("${p.url}$path"))
            .addRequestHeader("Authorization", "Bearer ${p.key}")
            .setTitle(safe)
            .setDescription(c.getString(R.string.download_from_pc))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safe)
        // The id is stored under the last path segment, so "/files/42" becomes "<pairing id>:42".
        // The state, cancel and open methods must be called with that segment.
        val id = dm(c).enqueue(request)
        // Il file id e l ultimo segmento del path.
        prefs(c).edit().putLong(key(p, path.substringAfterLast('/')), id).apply()
        return id
    }

    /** {"status": "absent"|"in_progress"|"done", "pct": 0-100}. "absent" se il
     *  download non c e piu, e fallito o il file su disco e sparito. */
    fun state(c: Context, p: Pairing, fileId: String): String {
        val out = JSONObject().put("status", "absent")
        val id = id(c, p, fileId)
        if (id < 0) return out.toString()
        dm(c).query(DownloadManager.Query().setFilterById(id))?.use { cur ->
            if (!cur.moveToFirst()) { forget(c, p, fileId); return out.toString() }
            val got = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Total is -1 or 0 while the size is unknown, so pct is 0. Otherwise 512 of 2048 bytes
            // gives 25.
            when (cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL ->
                    if (exists(c, id)) out.put("status", "done") else forget(c, p, fileId)
                // A failed download is forgotten, which makes it report "absent" the same as one
                // never started.
                DownloadManager.STATUS_FAILED -> forget(c, p, fileId)
                else -> out.put("status", "in_progress")
                    .put("pct", if (total > 0) (got * 100 / total).toInt() else 0)
            }
        }
        return out.toString()
    }

    /**
     * Any exception counts as missing, so state() reports "absent" and forgets the id.
     */
    private fun exists(c: Context, id: Long): Boolean = runCatching {
        // Il file c e se il suo descriptor si apre in lettura.
        val uri = dm(c).getUriForDownloadedFile(id) ?: return@runCatching false
        c.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
    }.getOrDefault(false)

    fun cancel(c: Context, p: Pairing, fileId: String) {
        val id = id(c, p, fileId)
        if (id >= 0) dm(c).remove(id)   // rimuove anche il file parziale
        // The entry is forgotten even when no id was recorded.
        forget(c, p, fileId)
    }

    fun open(c: Context, p: Pairing, fileId: String): Boolean {
        val id = id(c, p, fileId)
        val uri = if (id >= 0) dm(c).getUriForDownloadedFile(id) else null
        if (uri == null) return false
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, dm(c).getMimeTypeForDownloadedFile(id) ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK is needed because c may not be an Activity.
        c.startActivity(Intent.createChooser(view, c.getString(R.string.open_with))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
