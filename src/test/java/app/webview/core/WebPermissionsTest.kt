/*
 * Drives MainActivity's chrome client with stub requests. It covers the file chooser and its MIME
 * types, multiple selection, optional camera capture, camera and microphone grants, geolocation,
 * and the notification permission asked at startup. Permission dialogs are answered with
 * answerPermissions.
 */
package app.webview.core

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPermissionsTest {

    /**
     * Stub chooser parameters; only the mode and the accept types vary.
     */
    private fun params(vararg accept: String, mode: Int = FileChooserParams.MODE_OPEN) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    private class Answer : ValueCallback<Array<Uri>> {
        /**
         * Starts as an empty list rather than null, so a null answer is visible as a change.
         */
        var value: List<Uri>? = listOf()
        override fun onReceiveValue(v: Array<Uri>?) { value = v?.toList() }
    }

    @Test
    fun uploadCarriesAcceptTypesAndReturnsChoice() {
        val activity = startApp().get()
        val answer = Answer()
        shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, answer,
            params("image/png", "application/pdf", mode = FileChooserParams.MODE_OPEN_MULTIPLE))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", picker.type)
        assertArrayEquals(arrayOf("image/png", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS)) // pas d'appareil photo

        val a = Uri.parse("content://docs/a"); val b = Uri.parse("content://docs/b")
        // Two picks are returned through ClipData, and the answer must list both in order.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked)
        assertEquals(listOf(a, b), answer.value)
    }

    @Test
    fun cameraOfferedAfterPermissionAndUnusedPhotoDeleted() {
        val activity = startApp().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val chrome = shadowOf(activity.web).webChromeClient
        val answer = Answer()
        chrome.onShowFileChooser(activity.web, answer, params("image/*"))
        activity.answerPermissions(true)
        var chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // Once the camera is present and permitted, the chooser offers exactly one capture intent,
        // whose EXTRA_OUTPUT is the photo Uri.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Cancelling answers null and deletes the unused photo Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(answer.value)
        assertEquals(listOf(photo), shadowOf(activity.contentResolver).deletedUris)

        // Without accept types and with the permission already granted, the camera is offered
        // without a question.
        chrome.onShowFileChooser(activity.web, answer, params())
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val taken = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            .getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // RESULT_OK with no data means the photo was taken, so its Uri is the answer and it is not
        // deleted.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(taken), answer.value)
        assertEquals(1, shadowOf(activity.contentResolver).deletedUris.size)
    }

    /**
     * Fake page request that records grant or deny.
     */
    private class Media(vararg val res: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://example.com")
        override fun getResources() = arrayOf(*res)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraAndMicrophoneForPages() {
        val activity = startApp().get()
        val chrome = shadowOf(activity.web).webChromeClient
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        val refused = Media(*both)
        // Video and audio map to CAMERA and RECORD_AUDIO. Refusing them denies the page.
        chrome.onPermissionRequest(refused)
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        activity.answerPermissions(false)
        assertTrue(refused.denied)

        val asked = Media(*both)
        chrome.onPermissionRequest(asked)
        activity.answerPermissions(true)
        assertArrayEquals(both, asked.granted)

        val again = Media(*both)
        // Permissions already granted are passed on without another question.
        chrome.onPermissionRequest(again) // déjà accordées : sans question
        assertArrayEquals(both, again.granted)

        val unknown = Media(PermissionRequest.RESOURCE_MIDI_SYSEX)
        // A resource with no Android permission mapping is denied outright.
        chrome.onPermissionRequest(unknown)
        assertTrue(unknown.denied)
    }

    @Test
    fun geolocationFollowsOptionAndPermissions() {
        val answers = mutableListOf<Boolean>()
        val activity = startApp().get()
        val chrome = shadowOf(activity.web).webChromeClient
        // The first prompt asks for fine location; both prompts then allow.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com") { _, allow, _ -> answers += allow }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissions(true)
        chrome.onGeolocationPermissionsShowPrompt("https://example.com") { _, allow, _ -> answers += allow }
        assertEquals(listOf(true, true), answers)

        // With geolocation set to false in the options, the prompt is refused.
        val off = startApp("""{"url":"https://example.com/","options":{"geolocation":false}}""").get()
        shadowOf(off.web).webChromeClient.onGeolocationPermissionsShowPrompt("https://example.com") { _, allow, _ -> answers += allow }
        assertEquals(listOf(true, true, false), answers)
    }

    @Test
    fun notificationPermissionAskedAtStart() {
        // Without the pre-grant, startup asks for POST_NOTIFICATIONS alone.
        val activity = startApp(notifications = false).get()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
