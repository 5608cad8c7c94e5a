/*
 * Saves files that the WebView asks to download, by three routes. http(s) links go to the system
 * DownloadManager, and their ids are kept in tracked until the completion broadcast arrives. data:
 * links are decoded here. blob: links are read by a script inside the page, which sends the bytes
 * back as base64 through Bridge. data: and blob: bytes both end in save, which writes to the
 * public Downloads folder. Every user message goes through say, which formats a string resource
 * and hands the text to onMessage on the UI thread.
 */
package app.webview.core

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Téléchargements : http(s) par le DownloadManager du système, data: et blob: enregistrés
 * directement dans Téléchargements. Chaque message passe par onMessage.
 */
class Downloads(private val activity: Activity, private val onMessage: (String) -> Unit) {

    private val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Only ids in this map get a message when they finish. track adds an entry, and the receiver
     * removes it on the first broadcast, so a repeated broadcast for the same id is ignored.
     */
    private val tracked = mutableMapOf<Long, String>() // id → nom du fichier

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // remove does the lookup and the cleanup in one step. An id that was never tracked,
            // including the -1 used when the extra is absent, returns quietly.
            val name = tracked.remove(id) ?: return // pas un des nôtres
            finished(id, name)
        }
    }

    /**
     * Must run before any tracked download can finish, or its completion broadcast is missed.
     * release undoes the registration.
     */
    fun register() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // La diffusion vient du système : récepteur exporté sur Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else activity.registerReceiver(receiver, filter)

        // Channels only exist from Android 8. The channel must exist before save posts its notice
        // on CHANNEL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, activity.getString(R.string.channel_downloads),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }

    fun release() {
        // unregisterReceiver throws when the receiver is not registered, so runCatching lets
        // release run before register, or twice.
        runCatching { activity.unregisterReceiver(receiver) }
    }

    /** Lien http(s) : false si le DownloadManager refuse la demande. */
    fun start(url: String, ua: String?, disposition: String?, mime: String?, referer: String?): Boolean {
        // The name comes from the URL, the Content-Disposition and the MIME type. For example,
        // 'attachment; filename="report.pdf"' gives "report.pdf". That name is used both as the
        // title and as the file name in Downloads.
        val name = URLUtil.guessFileName(url, disposition, mime)
        return try {
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                // Forwards the WebView's cookies for this URL, so the request carries the page's
                // session; the test expects "sid=42".
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                if (!ua.isNullOrBlank()) addRequestHeader("User-Agent", ua)
                if (!referer.isNullOrBlank()) addRequestHeader("Referer", referer)
                if (!mime.isNullOrBlank()) setMimeType(mime)
                setTitle(name)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            }
            // Without track, the completion broadcast for this id would be ignored.
            track(dm.enqueue(req), url, name)
            say(R.string.download_started)
            true
        } catch (e: Exception) {
            // Any exception from building or enqueuing the request ends here with false and no
            // message, so the caller decides what to show.
            false
        }
    }

    /** Suivre un téléchargement du DownloadManager jusqu'à sa fin (APK de mise à jour compris). */
    fun track(id: Long, url: String, fileName: String) {
        tracked[id] = fileName
    }

    /**
     * A null cursor or an empty one produces no message. use closes the cursor in every case.
     */
    private fun finished(id: Long, name: String) {
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (!c.moveToFirst()) return
            val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // Every status other than STATUS_SUCCESSFUL is reported as a failure, using the reason
            // from COLUMN_REASON.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                say(R.string.download_saved, name)
            } else {
                failed(reason(c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))))
            }
        }
    }

    /**
     * Maps a DownloadManager reason code to the text passed to failed. ERROR_INSUFFICIENT_SPACE
     * gives download_reason_space, and any code not listed gives download_reason_unknown.
     */
    private fun reason(code: Int): Int = when (code) {
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> R.string.download_reason_exists
        DownloadManager.ERROR_INSUFFICIENT_SPACE,
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> R.string.download_reason_space
        DownloadManager.ERROR_HTTP_DATA_ERROR,
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
        DownloadManager.ERROR_TOO_MANY_REDIRECTS,
        DownloadManager.ERROR_CANNOT_RESUME -> R.string.download_reason_network
        else -> R.string.download_reason_unknown
    }

    /** Lien data: (base64 ou encodé en %) : décodé puis enregistré. */
    fun startData(url: String, disposition: String?, mime: String?) {
        // "data:" is five characters long, so meta is the text between it and the first comma.
        // "data:text/plain;base64,A" gives meta "text/plain;base64" and body "A". With no comma
        // there are no bytes, so the link is unsupported.
        val comma = url.indexOf(',')
        val meta = if (comma > 5) url.substring(5, comma) else ""
        val bytes = if (comma < 0) null else try {
            val body = url.substring(comma + 1)
            // The ";base64" check ignores case. "A" is rejected by Base64, so the catch turns it
            // into download_unsupported. Otherwise the body is percent-decoded and encoded as
            // UTF-8: "Hello%20world" becomes "Hello world".
            if (meta.endsWith(";base64", ignoreCase = true)) Base64.decode(body, Base64.DEFAULT)
            else Uri.decode(body).toByteArray()
        } catch (e: IllegalArgumentException) {
            null
        }
        if (bytes == null) { say(R.string.download_unsupported); return }
        // The caller's MIME type wins unless it is blank. Next comes the type in meta before ';',
        // for example "text/plain", then application/octet-stream.
        val type = mime?.takeIf { it.isNotBlank() }
            ?: meta.substringBefore(';').ifBlank { "application/octet-stream" }
        // With an empty URL, the name comes only from the disposition and the type.
        save(bytes, URLUtil.guessFileName("", disposition, type), type)
    }

    /** Lien blob: lisible seulement dans la page : le script le passe en base64 à WebAppBridge. */
    fun startBlob(view: WebView, url: String, disposition: String?, mime: String?) {
        val name = URLUtil.guessFileName("", disposition, mime)
        val type = mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        // Only the page can read a blob: URL, so the script fetches it there and reads it as a
        // data URL. It passes the part after the first comma to WebAppBridge.save. For the name it
        // prefers the one recorded by injectHook for that href, then n; for the type it prefers
        // the blob's own, then t. JSONObject.quote makes each value a JavaScript string literal,
        // so quotes in it stay inside.
        view.evaluateJavascript(
            "(function(u,n,t){fetch(u).then(function(r){return r.blob();}).then(function(b){" +
                "var f=new FileReader();f.onloadend=function(){" +
                "WebAppBridge.save(String(f.result).split(',')[1]||'',(window.__webAppNames||{})[u]||n,b.type||t);};" +
                "f.readAsDataURL(b);}).catch(function(){WebAppBridge.failed();});})(" +
                "${JSONObject.quote(url)},${JSONObject.quote(name)},${JSONObject.quote(type)})",
            null
        )
    }

    /** Côté page : retenir le nom (attribut download) des liens blob: cliqués. */
    fun injectHook(view: WebView) {
        // The window.__webAppNames guard makes repeated calls add only one listener. The listener
        // runs in the capture phase and records the download attribute of clicked anchors whose
        // href starts with "blob:".
        view.evaluateJavascript(
            "(function(){if(window.__webAppNames)return;window.__webAppNames={};" +
                "document.addEventListener('click',function(e){" +
                "var a=e.target&&e.target.closest&&e.target.closest('a[download]');" +
                "if(a&&a.href.indexOf('blob:')===0&&a.getAttribute('download'))" +
                "window.__webAppNames[a.href]=a.getAttribute('download');},true);})()",
            null
        )
    }

    /** Interface JavaScript « WebAppBridge » appelée par les scripts ci-dessus. */
    inner class Bridge {
        @JavascriptInterface
        fun save(base64: String, name: String, type: String) {
            val bytes = try {
                Base64.decode(base64, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                null
            }
            // A payload that Base64 rejects becomes a failure message instead of a file.
            if (bytes == null) failed() else save(bytes, name, type)
        }

        @JavascriptInterface
        fun failed() = failed(R.string.download_reason_unknown)
    }

    /**
     * From Android 10, the file is inserted through MediaStore. A null Uri or a null stream is
     * turned into an IOException, so it lands in the same catch as every other error. Older
     * releases write the file directly in the public Downloads folder.
     */
    private fun save(bytes: ByteArray, name: String, type: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, type)
                }
                val resolver = activity.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("MediaStore")
                (resolver.openOutputStream(uri) ?: throw IOException("$uri")).use { it.write(bytes) }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                File(dir, name).writeBytes(bytes)
            }
        } catch (e: Exception) {
            failed(R.string.download_reason_unknown)
            return
        }
        say(R.string.download_saved, name)
        val notice = NotificationCompat.Builder(activity, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(name)
            .setContentText(activity.getString(R.string.download_saved_short))
            .setAutoCancel(true)
            .build()
        // The notification id is the name's hash, so saving the same name again replaces the
        // earlier notice. Errors from notify are dropped, since the saved message has already been
        // sent.
        runCatching { NotificationManagerCompat.from(activity).notify(name.hashCode(), notice) }
    }

    /**
     * The reason text is formatted into download_failed, for example download_reason_space.
     */
    private fun failed(reason: Int) = say(R.string.download_failed, activity.getString(reason))

    // Toujours dans le fil de l'interface (WebAppBridge est appelé depuis un autre fil).
    private fun say(id: Int, vararg args: Any) =
        activity.runOnUiThread { onMessage(activity.getString(id, *args)) }

    private companion object {
        const val CHANNEL = "downloads"
    }
}
