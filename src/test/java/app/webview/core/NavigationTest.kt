package app.webview.core

import android.content.Intent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * A minimal error that carries only the code under test.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "erreur"
    }

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh, the same
     * call a completed swipe triggers. This depends on that private field keeping its name.
     */
    private fun SwipeRefreshLayout.pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun linksStayInsideOrOpenOutside() {
        val activity = startApp().get()
        val client = shadowOf(activity.web).webViewClient
        for (url in listOf("https://example.com/a", "https://shop.example.com/", "https://www.example.com/",
            "https://example.net/b")) assertFalse(url, client.shouldOverrideUrlLoading(activity.web, request(url)))
        for (url in listOf("https://other.org/", "mailto:a@example.com", "tel:+33100000000")) {
            // true means the link left the WebView. Each one must start ACTION_VIEW with exactly
            // the same URI.
            assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }

        shadowOf(activity.application).checkActivities(true) // aucune app installée
        client.shouldOverrideUrlLoading(activity.web, request("intent://scan/#Intent;scheme=zxing;" +
            "package=com.example.scan;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end"))
        // The percent-encoded browser_fallback_url is decoded and loaded in the WebView. Without a
        // fallback, the user gets no_app_for_link.
        assertEquals("https://example.com/scan", shadowOf(activity.web).lastLoadedUrl)
        client.shouldOverrideUrlLoading(activity.web, request("intent://scan/#Intent;scheme=zxing;end"))
        assertEquals(activity.getString(R.string.no_app_for_link), lastToast())
    }

    @Test
    fun offlinePageThenRetryAndPullToRefresh() {
        val activity = startApp().get()
        val web = activity.web
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://example.com/news", null)
        // This error code must not replace the page with the offline screen; host lookup failures
        // do.
        client.onReceivedError(web, request("https://example.com/news"), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME))
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)

        client.onReceivedError(web, request("https://example.com/news"), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("app://retry"))
        client.onPageStarted(web, "about:blank", null)
        // about:blank started after the error, yet the retry must reload the failed news URL, not
        // the blank page.
        client.shouldOverrideUrlLoading(web, request("app://retry"))
        assertEquals("https://example.com/news", shadowOf(web).lastLoadedUrl)

        web.loadUrl("https://example.com/")
        activity.findViewById<SwipeRefreshLayout>(R.id.swipe).pull()
        // After a load error, pulling loads the failed URL again instead of calling reload, even
        // after a later loadUrl.
        assertEquals("https://example.com/news", shadowOf(web).lastLoadedUrl)
        assertEquals(0, shadowOf(web).reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsAtTopOnly() {
        val activity = startApp().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        assertTrue(swipe.isEnabled)
        swipe.pull()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        // canChildScrollUp is what keeps the pull from firing mid-page: false at the top, true
        // after scrolling 300 pixels down.
        assertFalse(swipe.canChildScrollUp())
        activity.web.scrollTo(0, 300)
        assertTrue(swipe.canChildScrollUp())

        val off = startApp("""{"url":"https://example.com/","options":{"pull_to_refresh":false}}""").get()
        assertFalse(off.findViewById<SwipeRefreshLayout>(R.id.swipe).isEnabled)
    }

    @Test
    fun fullscreenVideoAndBack() {
        val activity = startApp().get()
        val chrome = shadowOf(activity.web).webChromeClient
        var hidden = 0
        val video = View(activity)
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        chrome.onShowCustomView(video, callback)
        // While shown, the video sits on the decor view and the page layout is hidden; hiding
        // restores both.
        assertEquals(activity.window.decorView, video.parent)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.swipe).visibility)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.swipe).visibility)

        chrome.onShowCustomView(video, callback)
        // Back while in full screen closes the video first. That is the callback's second call,
        // after the one from onHideCustomView.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(2, hidden)
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // Next, back walks the WebView history while it can; only then does it finish the
        // activity.
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
