package app.webview.core

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Le lanceur : Robolectric tient ici le rôle d'Android, qui démarre MainActivity avec les assets
 * livrés. Il affiche ce que montre l'app. Hors de la suite de tests : `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = startApp(notifications = false).get()
        println("WebView : ${shadowOf(activity.web).lastLoadedUrl}")
        ShadowDialog.getLatestDialog()?.let { println("Dialogue : ${shadowOf(it).title}") }
        lastToast()?.let { println("Toast : $it") }
    }
}
