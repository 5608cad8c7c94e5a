/*
 * Runs a local HTTP server to feed the updater through update_url. A newer version must open a
 * dialog whose positive button downloads the APK through Downloads. A missing version, an equal
 * one, or a check already made today must show nothing.
 */
package app.webview.core

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private val hits: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 takes any free port. A path /vN answers JSON with versionCode N and versionName
     * "N.0"; any other path gets 404, where -1 tells HttpServer to send no body.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits += ex.requestURI.path
            val code = ex.requestURI.path.removePrefix("/v").toIntOrNull()
            val body = """{"versionCode":$code,"versionName":"$code.0","apk":"$base/app.apk","size":2097152}"""
            ex.sendResponseHeaders(if (code == null) 404 else 200, if (code == null) -1 else body.length.toLong())
            if (code != null) ex.responseBody.write(body.toByteArray())
            ex.close()
        }
        start()
    }
    /**
     * The handler reads base only when a request arrives, after construction has finished.
     */
    private val base: String = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    /**
     * The installed version_code is 3, so only /v4 and above count as newer.
     */
    private fun config(path: String) = """{"url":"https://example.com/","version_code":3,"update_url":"$base$path"}"""

    /** L'updater lit en fond, puis revient au fil principal : attendre que done() soit vrai. */
    private fun waitFor(done: () -> Boolean) {
        // Polls for up to five seconds, idling the main looper each time so posted work runs.
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    @Test
    fun newerVersionOfferedAndApkDownloaded() {
        val activity = startApp(config("/v4")).get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Expects versionName "4.0" and "2.0" for the size field, 2097152 = 2 × 1024 × 1024.
        assertEquals(activity.getString(R.string.update_message, "4.0", "2.0"), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        val (id, request) = activity.enqueued()
        assertEquals("$base/app.apk", request.uri.toString())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.completeDownload(id)
        // The tracked file name "update-4.apk" includes the offered version code.
        assertEquals(activity.getString(R.string.download_saved, "update-4.apk"), lastToast())
    }

    @Test
    fun nothingOfferedWhenNotNewerMissingOrCheckedToday() {
        startApp(config("/missing"))
        waitFor { hits.isNotEmpty() }
        val prefs = startApp(config("/v3")).get().getSharedPreferences("updater", Context.MODE_PRIVATE)
        // last_check becoming nonzero shows the /v3 check has finished, so the missing dialog is
        // not just late.
        waitFor { prefs.getLong("last_check", 0L) > 0L }
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())
        startApp(config("/v9")) // déjà vérifié aujourd'hui : pas de requête
        // The third start must skip the request; only the first two paths reached the server.
        assertEquals(listOf("/missing", "/v3"), hits)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
