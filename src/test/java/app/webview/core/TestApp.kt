/*
 * Helpers shared by the Robolectric tests. startApp builds and starts MainActivity, optionally
 * with another app.json. Other helpers read the WebView and the latest toast, fake WebView
 * requests, answer permission requests, and stand in for the DownloadManager side of a download.
 */
package app.webview.core

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Démarre MainActivity comme Android, avec au besoin un autre app.json que celui livré. */
fun startApp(appJson: String? = null, notifications: Boolean = true): ActivityController<MainActivity> {
    // Pre-granting the notification permission keeps startup from asking. notifications = false
    // leaves it ungranted for the test that checks that request.
    if (notifications) shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    if (appJson != null) {
        // Packs the JSON as assets/app.json in a temporary zip. The zip is added to the activity's
        // assets through the hidden addAssetPath before setup, so this file is read instead of the
        // shipped one.
        val zip = File.createTempFile("app", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/app.json")); it.write(appJson.toByteArray())
        }
        AssetManager::class.java.getMethod("addAssetPath", String::class.java)
            .invoke(controller.get().assets, zip.path)
    }
    return controller.setup()
}

val MainActivity.web: WebView get() = findViewById(R.id.webview)

/**
 * Idles the main looper first, so messages posted with runOnUiThread have been shown before the
 * toast is read.
 */
fun lastToast(): String? { ShadowLooper.idleMainLooper(); return ShadowToast.getTextOfLatestToast() }

/**
 * A main-frame GET with a user gesture, no redirect and no headers.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Répond à la demande de permissions en cours, comme la boîte de dialogue du système. */
fun MainActivity.answerPermissions(grant: Boolean) {
    // Takes the permission-request intent the activity started and grants the names if asked. It
    // then returns one result per name, as the system dialog would.
    val asked = shadowOf(this).nextStartedActivityForResult.intent
    val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (grant) shadowOf(application).grantPermissions(*names)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
}

/** Le téléchargement confié au DownloadManager : son id et sa demande. */
fun MainActivity.enqueued(): kotlin.Pair<Long, ShadowDownloadManager.ShadowRequest> {
    val dm = getSystemService(DownloadManager::class.java)
    // Takes the first row's _id, so it assumes a single enqueued download. use closes the cursor.
    val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow("_id")) }
    return id to shadowOf(shadowOf(dm).getRequest(id))
}

/**
 * Sends the broadcast the system sends when a download ends, carrying the given id.
 */
fun MainActivity.completeDownload(id: Long) = sendBroadcast(
    Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
