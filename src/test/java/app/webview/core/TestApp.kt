package app.webview.core

import android.Manifest
import android.content.res.AssetManager
import android.webkit.WebView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Démarre MainActivity comme Android, avec au besoin un autre app.json que celui livré. */
fun startApp(appJson: String? = null, notifications: Boolean = true): ActivityController<MainActivity> {
    if (notifications) shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    if (appJson != null) {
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

fun lastToast(): String? { ShadowLooper.idleMainLooper(); return ShadowToast.getTextOfLatestToast() }
