/*
 * Exercises the download routes through MainActivity under Robolectric. An http link from the
 * WebView's download listener is enqueued with its headers and answered by a completion broadcast.
 * A reported failure names its reason. A data: link is decoded and written through the content
 * resolver. A blob: link goes through the page script and the bridge. Each result is read back as
 * the latest toast through lastToast.
 */
package app.webview.core

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Pair
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    /** Le DownloadManager du système qui prend la demande 5 et signale son échec faute de place. */
    @Implements(DownloadManager::class)
    class NoSpaceDownloadManager : ShadowDownloadManager() {
        /**
         * enqueue always returns 5, so failedDownloadSaysWhy broadcasts completion for that id.
         */
        @Implementation
        override fun enqueue(request: DownloadManager.Request) = 5L

        /**
         * A single failed row with ERROR_INSUFFICIENT_SPACE, which reason turns into
         * download_reason_space.
         */
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor =
            MatrixCursor(arrayOf(DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON)).apply {
                addRow(arrayOf<Any>(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE))
            }
    }

    private fun startHttp(): MainActivity {
        val activity = startApp().get()
        CookieManager.getInstance().setCookie("https://example.com/", "sid=42")
        // No referer argument is passed here. The test still expects a Referer equal to the start
        // URL.
        shadowOf(activity.web).downloadListener.onDownloadStart(
            "https://example.com/files/get?id=7", "Agent/1",
            "attachment; filename=\"report.pdf\"", "application/pdf", 0
        )
        return activity
    }

    @Test
    fun httpDownloadEnqueuedWithHeadersThenSaved() {
        val activity = startHttp()
        val (id, request) = activity.enqueued()
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("Cookie", "sid=42"),
            Pair("User-Agent", "Agent/1"), Pair("Referer", "https://example.com/"))))
        assertEquals(activity.getString(R.string.download_started), lastToast())

        // Id 99 was never tracked, so the receiver returns without any message.
        activity.completeDownload(99) // pas un des nôtres
        // Must be set before the broadcast, because finished reads the status back from the query.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.completeDownload(id)
        assertEquals(activity.getString(R.string.download_saved, "report.pdf"), lastToast())
    }

    @Test
    @Config(shadows = [NoSpaceDownloadManager::class])
    fun failedDownloadSaysWhy() {
        startHttp().completeDownload(5)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.download_failed, app.getString(R.string.download_reason_space)), lastToast())
    }

    /**
     * Captures what save writes. This relies on the shadow resolver giving the first MediaStore
     * insert the Uri ending in /1.
     */
    private fun savedBytes(activity: MainActivity) = ByteArrayOutputStream().also {
        shadowOf(activity.contentResolver)
            .registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), it)
    }

    @Test
    fun dataUrlDecodedAndSaved() {
        val activity = startApp().get()
        val out = savedBytes(activity)
        val listener = shadowOf(activity.web).downloadListener
        // The MIME argument is empty, so the type comes from the data: header; the name "a.txt"
        // comes from the disposition.
        listener.onDownloadStart("data:text/plain,Hello%20world", "", "attachment; filename=\"a.txt\"", "", 0)
        assertEquals("Hello world", out.toString())
        assertEquals(activity.getString(R.string.download_saved, "a.txt"), lastToast())
        val notice = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.single()
        assertEquals("downloads", notice.channelId)

        // "A" is not valid base64, so the user sees download_unsupported and nothing is saved.
        listener.onDownloadStart("data:text/plain;base64,A", "", null, "text/plain", 0)
        assertEquals(activity.getString(R.string.download_unsupported), lastToast())
    }

    @Test
    fun blobReadByPageAndSavedThroughBridge() {
        val activity = startApp().get()
        val out = savedBytes(activity)
        // Finishing a page must inject the click hook, which is recognised by its a[download]
        // selector.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, "https://example.com/")
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("a[download]"))

        val blob = "blob:https://example.com/5f1c"
        shadowOf(activity.web).downloadListener.onDownloadStart(blob, "", null, "image/png", 0)
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("fetch(u)"))
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains(JSONObject.quote(blob)))

        val bridge = shadowOf(activity.web).getJavascriptInterface("WebAppBridge") as Downloads.Bridge
        // Calls the bridge the way the page script would. The decoded bytes must reach the
        // MediaStore stream unchanged.
        bridge.save("iVBORw==", "photo.png", "image/png")
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47), out.toByteArray().map { it.toInt() and 0xFF })
        assertEquals(activity.getString(R.string.download_saved, "photo.png"), lastToast())
    }
}
