package it.protime.deskmanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** The paired PCs and the chosen one, kept in the app's private preferences. */
object PairingStore {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("pairings", Context.MODE_PRIVATE)

    fun all(c: Context): List<Pairing> {
        val list = JSONArray(prefs(c).getString("all", "[]"))
        return List(list.length()) {
            val j = list.getJSONObject(it)
            Pairing(j.getString("url"), j.getString("key"), j.getString("id"), j.optString("pc"))
        }
    }

    /** The chosen pairing; another one when the chosen was removed; null when none is left. */
    fun read(c: Context): Pairing? {
        val all = all(c)
        val chosen = prefs(c).getString("chosen", null)
        return all.find { it.id == chosen } ?: all.firstOrNull()
    }

    fun choose(c: Context, id: String) = prefs(c).edit().putString("chosen", id).apply()

    fun find(c: Context, id: String?): Pairing? = id?.let { all(c).find { p -> p.id == it } }

    /** Adds [p], or replaces the pairing with its id, and makes it the chosen one. */
    @Synchronized
    fun save(c: Context, p: Pairing) {
        val all = all(c)
        write(c, if (all.any { it.id == p.id }) all.map { if (it.id == p.id) p else it } else all + p)
        choose(c, p.id)
    }

    @Synchronized
    fun remove(c: Context, id: String) = write(c, all(c).filter { it.id != id })

    private fun write(c: Context, list: List<Pairing>) {
        val json = JSONArray(list.map {
            JSONObject().put("url", it.url).put("key", it.key).put("id", it.id).put("pc", it.pc)
        })
        prefs(c).edit().putString("all", json.toString()).apply()
    }
}
