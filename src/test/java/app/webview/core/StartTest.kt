/*
 * Checks what a fresh start shows: the configured URL, the status bar color, and a consistent R
 * class. It also checks that window options from app.json apply and that the WebView's page
 * survives an activity recreation.
 */
package app.webview.core

import android.view.WindowManager
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsConfiguredUrlWithEveryResourceAtItsId() {
        val activity = startApp().get()
        assertEquals("https://example.com/", shadowOf(activity.web).lastLoadedUrl)
        assertEquals(ContextCompat.getColor(activity, R.color.status_bar), activity.window.statusBarColor)

        // Every field of every nested R class must resolve to a resource of that type and name.
        // Dots in entry names appear as underscores in field names.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals(type.simpleName, activity.resources.getResourceTypeName(id))
            assertEquals(field.name, activity.resources.getResourceEntryName(id).replace('.', '_'))
        }
    }

    @Test
    fun windowOptionsAndStateSurviveRecreation() {
        val controller = startApp("""{"url":"https://example.com/","options":{"keep_screen_on":true}}""")
        val flags = controller.get().window.attributes.flags
        assertNotEquals(0, flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val old = controller.get().web
        // The old WebView's current page must carry over into the recreated activity's WebView,
        // and the old one must be destroyed.
        shadowOf(old).pushEntryToHistory("https://example.com/page")
        controller.recreate()
        assertEquals("https://example.com/page", controller.get().web.url)
        assertTrue(shadowOf(old).wasDestroyCalled())
    }
}
