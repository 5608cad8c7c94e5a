/*
 * Checks a remote JSON descriptor at most once per 24 hours and compares its versionCode with the
 * configured one. When the remote version is newer, it offers a dialog and queues the APK with
 * DownloadManager. Control runs from checkOnce to fetch on a background thread, then to offer on
 * the UI thread, then to download. The time of the last check lives in the "updater"
 * SharedPreferences and is saved only after a fetch succeeds. If enqueueing fails, the APK link is
 * opened in an external app instead.
 */
package app.webview.core

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Автообновление приложения.
 *
 * Приложение раз в 24 часа запрашивает JSON по update_url; если versionCode на сервере
 * выше установленного — показывает окно и скачивает APK через системный
 * DownloadManager.
 */
object Updater {

    private const val PREFS = "updater"
    private const val KEY_LAST_CHECK = "last_check"
    private const val INTERVAL_MS = 24 * 60 * 60 * 1000L

    data class Latest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val size: Long,
    )

    /**
     * Проверяет обновление не чаще раза в сутки. Сетевой запрос — в фоновом потоке,
     * окно предлагается в UI-потоке.
     */
    fun checkOnce(activity: AppCompatActivity, cfg: AppConfig, downloads: Downloads) {
        /**
         * A blank update_url turns the check off entirely.
         */
        if (cfg.updateUrl.isBlank()) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        /**
         * On the first run the stored value is 0, so the check proceeds. With a last check at T, a
         * call at T+23h returns here.
         */
        if (now - prefs.getLong(KEY_LAST_CHECK, 0L) < INTERVAL_MS) return

        Thread {
            // A failed fetch saves no timestamp, so the next call tries again.
            val latest = fetch(cfg.updateUrl) ?: return@Thread
            // Saved even when no newer version exists, which suppresses further checks for a day.
            // now was captured before the thread started.
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
            if (latest.versionCode > cfg.versionCode && latest.apkUrl.isNotBlank()) {
                activity.runOnUiThread {
                    // The activity may have closed while the request ran, and building a dialog on
                    // it would then fail.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        offer(activity, latest, downloads)
                    }
                }
            }
        }.start()
    }

    /** Скачивает и разбирает описание обновления. null — обновление недоступно / ошибка сети. */
    private fun fetch(url: String): Latest? {
        // Any exception yields null, such as a bad URL, a network error, a body that is not JSON,
        // or a missing versionCode.
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "WebAppUpdater/1")
            try {
                // The return still runs the finally block, so the connection is closed.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val j = JSONObject(body)
                // Only versionCode is required; getInt throws when it is missing or not numeric.
                Latest(
                    versionCode = j.getInt("versionCode"),
                    versionName = j.optString("versionName", ""),
                    apkUrl = j.optString("apk", ""),
                    size = j.optLong("size", 0L),
                )
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun offer(activity: AppCompatActivity, latest: Latest, downloads: Downloads) {
        // A size of 5242880 gives "5.0", and a missing size gives "0.0". The default locale
        // decides the decimal separator.
        val sizeMb = String.format("%.1f", latest.size / (1024.0 * 1024.0))
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(activity.getString(R.string.update_message, latest.versionName, sizeMb))
            .setPositiveButton(R.string.update_download) { _, _ -> download(activity, latest, downloads) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun download(ctx: Context, latest: Latest, downloads: Downloads) {
        // The name carries the remote versionCode, for example "update-42.apk".
        val fileName = "update-${latest.versionCode}.apk"
        try {
            val req = DownloadManager.Request(Uri.parse(latest.apkUrl)).apply {
                setMimeType("application/vnd.android.package-archive")
                setTitle(ctx.getString(R.string.app_name))
                setDescription(ctx.getString(R.string.update_downloading, latest.versionName))
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // Q and later save to the public Downloads directory; older versions save to the
                // app's own external files directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                } else {
                    setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fileName)
                }
            }
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(req)
            // The enqueue id, URL and file name go to the caller-supplied Downloads object.
            downloads.track(id, latest.apkUrl, fileName)
            Toast.makeText(
                ctx, ctx.getString(R.string.update_downloading, latest.versionName), Toast.LENGTH_SHORT
            ).show()
        } catch (_: Exception) {
            // DownloadManager недоступен — откроем ссылку во внешнем приложении
            try {
                // NEW_TASK lets this start from any Context, not only an Activity.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(latest.apkUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: ActivityNotFoundException) {
                // Reached when no installed app handles the APK URL.
                Toast.makeText(ctx, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
