/*
 * Loads the app's settings from the bundled app.json asset into read-only properties. Missing keys
 * fall back to defaults, and a missing "options" object is treated as empty. The host taken from
 * url, together with extraHosts, feeds isInternalHost, which decides whether a link's host counts
 * as the app's own. Instances come only from load.
 */
package app.webview.core

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Конфигурация приложения — читается из assets/app.json.
 */
class AppConfig private constructor(j: JSONObject) {

    val url: String = j.optString("url", "https://app.example")
    val name: String = j.optString("name", "")
    val packageName: String = j.optString("package", "")
    val versionCode: Int = j.optInt("version_code", 1)
    val versionName: String = j.optString("version_name", "1.0")
    val updateUrl: String = j.optString("update_url", "")

    private val options: JSONObject = j.optJSONObject("options") ?: JSONObject()

    val pullToRefresh: Boolean = options.optBoolean("pull_to_refresh", true)
    val externalInBrowser: Boolean = options.optBoolean("external_in_browser", true)
    val allowZoom: Boolean = options.optBoolean("allow_zoom", false)
    val orientation: String = options.optString("orientation", "auto")
    val fullscreen: Boolean = options.optBoolean("fullscreen", false)
    val keepScreenOn: Boolean = options.optBoolean("keep_screen_on", false)
    val camera: Boolean = options.optBoolean("camera", false)
    val microphone: Boolean = options.optBoolean("microphone", false)
    val geolocation: Boolean = options.optBoolean("geolocation", false)

    /**
     * optString turns non-string entries into text. Blank entries are dropped, and a missing array
     * gives an empty list.
     */
    val extraHosts: List<String> =
        options.optJSONArray("extra_hosts")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        }?.filter { it.isNotBlank() } ?: emptyList()

    val host: String = Uri.parse(url).host?.lowercase() ?: ""

    /** Принадлежит ли ссылка нашему домену (и поддоменам, и extra_hosts). */
    fun isInternalHost(h: String?): Boolean {
        if (h == null) return false
        val target = norm(h)
        if (target.isEmpty()) return false
        val base = norm(host)

        // With base "app.example", "m.app.example" matches because it is a subdomain, and
        // "example" matches because base ends with ".example". "other.example" does not match.
        if (target == base || target.endsWith(".$base") || base.endsWith(".$target")) {
            return true
        }
        for (extra in extraHosts) {
            val e = norm(extra)
            if (e.isEmpty()) continue
            // Extra hosts match only themselves and their subdomains, never their parent domains.
            if (target == e || target.endsWith(".$e")) return true
        }
        return false
    }

    private fun norm(h: String): String = h.lowercase().removePrefix("www.")

    companion object {
        fun load(ctx: Context): AppConfig {
            // A missing asset or invalid JSON throws here, with no default config.
            val json = ctx.assets.open("app.json").bufferedReader().use { it.readText() }
            return AppConfig(JSONObject(json))
        }
    }
}
