/*
 * Hosts one full-window WebView that loads the configured start address and connects page events
 * to Android: link routing, an offline page, downloads, file upload with optional camera capture,
 * runtime permissions for camera, microphone and location, and HTML5 fullscreen video. onCreate
 * loads the config first, then sets window options, inflates views, registers the download helper
 * and wires the clients before restoring or loading a page. Each system dialog is an
 * activity-result launcher registered as a field, and a matching pending field keeps the WebView
 * request alive until its callback answers it. lastUrl and showingOffline are shared by
 * navigation, refresh, retry and the offline page.
 */
package app.webview.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {

    /**
     * Read by almost every setup step, so it is loaded right after super.onCreate and before
     * anything else runs.
     */
    private lateinit var cfg: AppConfig

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var downloads: Downloads

    /**
     * True while the bundled offline page is shown; it blocks the download hook and makes
     * pull-to-refresh load lastUrl instead of reloading the offline HTML.
     */
    private var showingOffline = false
    /**
     * Address of the last real page (data: and about: loads are skipped), so refresh and retry go
     * back to the page that failed.
     */
    private var lastUrl = ""

    // ── Fichiers (input type=file) ──
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * MediaStore entry made ahead of a camera shot; onFileChosen either publishes it or deletes
     * it, then clears it.
     */
    private var captureUri: Uri? = null
    /**
     * Chooser parameters held while the camera permission dialog is open.
     */
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Every chooser or camera result, cancelled ones included, goes to onFileChosen so the page's
     * callback is always answered.
     */
    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onFileChosen(result.resultCode, result.data) }
    /**
     * The grant map is ignored here because launchChooser checks the camera permission again and
     * leaves out the camera if it was refused.
     */
    private val chooserPerm = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val params = pendingChooserParams
        // Cleared before use so a later permission result cannot relaunch the same chooser.
        pendingChooserParams = null
        // With no saved parameters the page callback still gets null, so it is not left waiting.
        if (params != null) launchChooser(params) else finishChooser(null)
    }

    // ── Permissions runtime ──
    private var pendingMedia: PermissionRequest? = null
    /**
     * Keeps the origin with its callback so the answer goes back to the origin that asked.
     */
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * Download held while the storage permission dialog is open.
     */
    private var pendingDownload: DownloadReq? = null

    /**
     * Arguments of the WebView download listener, kept across the storage permission prompt.
     */
    private data class DownloadReq(
        val url: String, val ua: String?, val disposition: String?, val mime: String?
    )

    /**
     * The result map is not read; grantMedia checks each resource against the current permission
     * state.
     */
    private val mediaPerm = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val pending = pendingMedia ?: return@registerForActivityResult
        pendingMedia = null
        grantMedia(pending)
    }
    /**
     * Geolocation results are answered from the launcher's own map.
     */
    private val geoPerm = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val pending = pendingGeo ?: return@registerForActivityResult
        pendingGeo = null
        // Grants if any requested location permission was accepted, for example coarse alone; the
        // final false means WebView does not remember the choice.
        pending.second.invoke(pending.first, result.values.any { it }, false)
    }
    /**
     * The download starts whatever the answer; if the helper cannot start it, startHttpDownload
     * hands the address to an outside app.
     */
    private val storagePerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        val pending = pendingDownload ?: return@registerForActivityResult
        pendingDownload = null
        startHttpDownload(pending)
    }
    /**
     * The notification answer needs no follow-up.
     */
    private val notifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // ── Plein écran vidéo (HTML5) ──
    private var customView: View? = null
    /**
     * Callback that must be told when the fullscreen video view is removed.
     */
    private var customCallback: WebChromeClient.CustomViewCallback? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Config must exist before applyWindowOptions and the setup methods read it.
        cfg = AppConfig.load(this)

        // Orientation, keep-screen-on and bar styling are set before the layout is inflated.
        applyWindowOptions()
        setContentView(R.layout.activity_main)
        root = findViewById(R.id.root)
        swipe = findViewById(R.id.swipe)
        webView = findViewById(R.id.webview)
        progress = findViewById(R.id.progress)

        // Messages from the download helper are shown as toasts; register here is paired with
        // release in onDestroy.
        downloads = Downloads(this) { toast(it) }
        downloads.register()

        applyInsets()
        setupWebView()
        setupSwipe()
        setupBack()

        // restoreState returns null when the bundle holds no WebView state; only then is the start
        // address loaded from scratch, and a restored page keeps its own address as lastUrl.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            lastUrl = webView.url ?: cfg.url
        } else {
            lastUrl = cfg.url
            webView.loadUrl(cfg.url)
        }

        // Notifications (Android 13+) : demander la permission si elle est déclarée.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            declared(Manifest.permission.POST_NOTIFICATIONS) &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        ) notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)

        // Runs once the first page load has been started and shares the same Downloads instance.
        Updater.checkOnce(this, cfg, downloads)
    }

    private fun applyWindowOptions() {
        // Any value besides "portrait" and "landscape" leaves orientation free; sensor landscape
        // allows both landscape directions.
        requestedOrientation = when (cfg.orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Keeps the display awake while this window is visible, when the config asks for it.
        if (cfg.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Barres système : on dessine derrière, la vue web reste dans la zone sûre.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Both bars use one colour so the status and navigation areas match.
        window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.status_bar)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        // Luminance above 0.5 counts as light and switches bar icons to dark; white (1.0) gets
        // dark icons, a colour near 0.2 keeps light icons.
        val light = ColorUtils.calculateLuminance(
            ContextCompat.getColor(this, R.color.status_bar)
        ) > 0.5
        ctrl.isAppearanceLightStatusBars = light
        ctrl.isAppearanceLightNavigationBars = light
        // In fullscreen mode both bars are hidden, and a swipe from an edge shows them for a
        // moment.
        if (cfg.fullscreen) {
            ctrl.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun applyInsets() {
        // Pads the root by the larger of system-bar and keyboard insets on each side, so the page
        // stays clear of both; a 300px keyboard beats a 48px navigation bar at the bottom.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
            // Lets an HTTPS page load some HTTP subresources instead of blocking them all.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportZoom(cfg.allowZoom)
            builtInZoomControls = cfg.allowZoom
            displayZoomControls = false
            allowFileAccess = false        // pas d'accès fichiers locaux
            allowContentAccess = true      // content:// (sélecteur de fichiers)
            // With multiple windows off, links that would open a new window load in this WebView.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            // handleGeo checks the same config flag before any prompt.
            setGeolocationEnabled(cfg.geolocation)
        }
        // Cookies, tiers compris.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies must be enabled per WebView, separately from the global switch
        // above.
        cookies.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {

            // True means the app handled the address itself and WebView must not load it.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean = handleUrl(request.url)

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The offline page loads as about:blank, so it neither overwrites lastUrl nor
                // clears showingOffline, and retry still targets the failed page.
                if (!url.startsWith("data:") && !url.startsWith("about:")) {
                    lastUrl = url
                    showingOffline = false
                }
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
                swipe.isRefreshing = false
                // Writes cookies to storage after each page so a session outlives the process.
                CookieManager.getInstance().flush()
                // The download hook is not injected into the offline page.
                if (!showingOffline) downloads.injectHook(view)
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failed images or scripts are ignored; only a failed main page is replaced.
                if (!request.isForMainFrame) return
                // Fichier introuvable ou schéma non géré : pas de page hors-ligne.
                if (error.errorCode != WebViewClient.ERROR_FILE_NOT_FOUND &&
                    error.errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME
                ) showOffline(request.url.toString())
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            // The bar hides at 100 and reappears for any lower value.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // An earlier unanswered request is closed with null before the new callback
                // replaces it.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                openFileChooser(params)
                // True tells WebView the app will answer the callback later.
                return true
            }

            // Camera and microphone requests from the page go through runtime permissions first.
            override fun onPermissionRequest(request: PermissionRequest) = handleMediaRequest(request)

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback
            ) = handleGeo(origin, callback)

            // Video elements going fullscreen hand their view to enterFullscreen.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) =
                enterFullscreen(view, callback)

            override fun onHideCustomView() = exitFullscreen()
        }

        // Page scripts reach the download helper's bridge object as WebAppBridge.
        webView.addJavascriptInterface(downloads.Bridge(), "WebAppBridge")

        // Content length is not used; the rest is passed to handleDownload.
        webView.setDownloadListener { url, ua, disposition, mime, _ ->
            handleDownload(url, ua, disposition, mime)
        }
    }

    private fun setupSwipe() {
        // Gesture disabled unless the config enables pull-to-refresh.
        swipe.isEnabled = cfg.pullToRefresh
        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.theme_color))
        swipe.setOnRefreshListener {
            // On the offline page the failed address is loaded again, since reload would only
            // redraw the offline HTML.
            if (showingOffline) webView.loadUrl(lastUrl) else webView.reload()
        }
        // Rafraîchir seulement en haut de page.
        swipe.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
    }

    private fun setupBack() {
        // Order matters: leave fullscreen video first, then walk back through page history, and
        // only then close the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    customView != null -> exitFullscreen()
                    webView.canGoBack() -> webView.goBack()
                    else -> finish()
                }
            }
        })
    }

    // ── Navigation : intercepter les schémas non-http (liens externes) ──
    private fun handleUrl(uri: Uri): Boolean = when (uri.scheme?.lowercase()) {
        // No scheme: WebView loads the address as usual.
        null -> false
        "http", "https" -> {
            // Outside hosts open in another app only when the config asks for it and
            // isInternalHost rejects the host.
            if (cfg.externalInBrowser && !cfg.isInternalHost(uri.host)) {
                openExternal(Intent(Intent.ACTION_VIEW, uri)); true
            } else false
        }
        "app" -> { // "Réessayer" depuis la page hors-ligne (app://retry)
            // Retry loads lastUrl, or the start address if none was recorded; true is returned
            // either way so app: addresses never reach WebView.
            if (uri.host == "retry") webView.loadUrl(lastUrl.ifEmpty { cfg.url }); true
        }
        "blob", "data", "about", "javascript", "file" -> false // laissé au WebView
        "intent" -> { openIntentUri(uri.toString()); true }
        else -> { openExternal(Intent(Intent.ACTION_VIEW, uri)); true }
    }

    /**
     * Builds an Intent from an intent: link and tries to start it, falling back to the link's own
     * fallback URL, then the store page for its package, then a toast.
     */
    private fun openIntentUri(url: String) {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // BROWSABLE plus cleared component and selector means the link can only reach
                // activities matched by action and data that accept browsable intents, not a named
                // component.
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Fallback : URL de repli du lien, sinon la page Play Store.
                val fallback = intent.getStringExtra("browser_fallback_url")
                when {
                    !fallback.isNullOrBlank() -> webView.loadUrl(fallback)
                    intent.`package` != null -> openExternal(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=${intent.`package`}"))
                    )
                    else -> toast(getString(R.string.no_app_for_link))
                }
            }
        } catch (e: Exception) {
            toast(getString(R.string.no_app_for_link))
        }
    }

    /**
     * Starts an outside activity; no matching app or a refused start both become a toast.
     */
    private fun openExternal(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(getString(R.string.no_app_for_link))
        } catch (e: SecurityException) {
            toast(getString(R.string.no_app_for_link))
        }
    }

    private fun showOffline(failedUrl: String) {
        showingOffline = true
        progress.visibility = View.GONE
        swipe.isRefreshing = false
        // The asset is read again on each failure.
        val html = assets.open("offline.html").bufferedReader().use { it.readText() }
        // A null base URL makes the page load as about:blank, and failedUrl becomes its history
        // entry.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", failedUrl)
    }

    // ── Téléchargements ──
    private fun handleDownload(url: String, ua: String?, disposition: String?, mime: String?) {
        // blob: addresses exist only inside the page, so the WebView is passed along; data:
        // addresses carry their own content.
        when {
            url.startsWith("blob:") -> downloads.startBlob(webView, url, disposition, mime)
            url.startsWith("data:") -> downloads.startData(url, disposition, mime)
            else -> {
                // Network downloads may first need the storage permission on Android 9 and below,
                // and only when it is declared but not granted.
                val req = DownloadReq(url, ua, disposition, mime)
                // Android 9 et moins : écriture dans Téléchargements requiert WRITE_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    declared(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    pendingDownload = req
                    storagePerm.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else startHttpDownload(req)
            }
        }
    }

    private fun startHttpDownload(d: DownloadReq) {
        // The current page address goes along with the request; a false return sends the address
        // to an outside app.
        if (!downloads.start(d.url, d.ua, d.disposition, d.mime, webView.url)) {
            openExternal(Intent(Intent.ACTION_VIEW, Uri.parse(d.url)))
        }
    }

    // ── Sélection de fichiers (input type=file) ──
    // Upload : galerie/fichiers, avec l'appareil photo proposé pour les images ;
    // caméra lancée directement si la page demande capture=.
    // Multi-sélection si la page la permet.

    private fun openFileChooser(params: WebChromeClient.FileChooserParams) {
        // Image possible et caméra présente : demander d'abord la permission caméra.
        if (wantsImage(params) && hasCamera() && declared(Manifest.permission.CAMERA) &&
            !granted(Manifest.permission.CAMERA)
        ) {
            // Saved so chooserPerm can open the chooser once the dialog closes.
            pendingChooserParams = params
            chooserPerm.launch(arrayOf(Manifest.permission.CAMERA))
        } else launchChooser(params)
    }

    private fun wantsImage(params: WebChromeClient.FileChooserParams): Boolean {
        val accepted = params.acceptTypes.filter { it.isNotBlank() }
        return accepted.isEmpty() || accepted.any { it.startsWith("image") || it == "*/*" }
    }

    private fun hasCamera(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * Builds a document picker, optionally joined by a camera intent, and launches it.
     */
    private fun launchChooser(params: WebChromeClient.FileChooserParams) {
        val accepted = params.acceptTypes.filter { it.isNotBlank() }

        val picker = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                accepted.size == 1 && accepted[0].contains("/") -> accepted[0]
                else -> "*/*"
            }
            // Extra types are passed exactly as the page gave them.
            if (accepted.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accepted.toTypedArray())
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }

        // Cleared first so a leftover entry is not mistaken for this chooser's photo.
        captureUri = null
        // Caméra proposée seulement si la permission est accordée (ou non déclarée).
        val captureAllowed = !declared(Manifest.permission.CAMERA) ||
            granted(Manifest.permission.CAMERA)
        // Camera needs Android 10 or later because buildCaptureIntent uses RELATIVE_PATH and
        // IS_PENDING, which start at that level.
        val capture = if (wantsImage(params) &&
            hasCamera() && captureAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) buildCaptureIntent() else null

        // A capture request opens the camera directly; otherwise the camera joins the picker as an
        // extra choice, or the picker is shown alone.
        val chooser = when {
            capture != null && params.isCaptureEnabled ->
                capture // la page a demandé la caméra : on la lance directement
            capture != null ->
                Intent.createChooser(picker, getString(R.string.choose_file))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
            else -> Intent.createChooser(picker, getString(R.string.choose_file))
        }

        // If nothing can be launched the page gets null at once.
        try {
            fileChooser.launch(chooser)
        } catch (e: Exception) {
            finishChooser(null)
        }
    }

    /**
     * Inserts an empty JPEG row in Pictures/<app name> and returns a camera intent writing into
     * it; any failure returns null and the camera option is dropped.
     */
    private fun buildCaptureIntent(): Intent? = try {
        val values = ContentValues().apply {
            // The millisecond timestamp keeps each capture name distinct.
            put(MediaStore.Images.Media.DISPLAY_NAME, "capture_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name))
            // Pending rows stay hidden from other apps until onFileChosen clears the flag.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        )
        // The URI is stored only when the insert returned one, so onFileChosen can publish or
        // delete it.
        if (uri == null) null else {
            captureUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Collects chosen URIs: every item of a multi-selection, else the single result, else the
     * captured photo when the camera returned no data.
     */
    private fun onFileChosen(resultCode: Int, data: Intent?) {
        val results = mutableListOf<Uri>()
        if (resultCode == RESULT_OK) {
            data?.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) results += clip.getItemAt(i).uri
            }
            if (results.isEmpty()) data?.data?.let { results += it }
            // Pas de sélection → photo capturée, si elle existe.
            if (results.isEmpty()) captureUri?.let { results += it }
        }
        // Photo retenue : la publier ; sinon effacer l'entrée vide créée dans le MediaStore.
        captureUri?.let { uri ->
            if (uri in results) {
                // Clearing IS_PENDING makes the photo visible; the call is guarded like the
                // insert.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    runCatching {
                        contentResolver.update(uri,
                            ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                            null, null)
                    }
                }
            } else {
                runCatching { contentResolver.delete(uri, null, null) }
            }
        }
        captureUri = null
        finishChooser(if (results.isEmpty()) null else results.toTypedArray())
    }

    /**
     * Sends the result and drops the callback so each request is answered once.
     */
    private fun finishChooser(uris: Array<Uri>?) {
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    // ── Permissions web (micro/caméra) ──
    private fun declared(perm: String): Boolean = try {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        info.requestedPermissions?.contains(perm) == true
    } catch (e: Exception) { false }

    private fun granted(perm: String): Boolean =
        ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Maps each web resource to an Android permission; an unknown resource denies the whole
     * request, and protected media needs no permission.
     */
    private fun handleMediaRequest(request: PermissionRequest) {
        val needed = mutableListOf<String>()
        request.resources.forEach { res ->
            when (res) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    needed += Manifest.permission.RECORD_AUDIO
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    needed += Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> {} // aucune permission à demander
                else -> { request.deny(); return } // ressource inconnue : on refuse
            }
        }
        // Ne jamais demander une permission absente du manifeste.
        if (needed.any { !declared(it) }) { request.deny(); return }
        // Only missing permissions are requested; with camera granted and microphone not, the
        // dialog asks for RECORD_AUDIO only.
        val missing = needed.filterNot { granted(it) }
        if (missing.isEmpty()) {
            request.grant(request.resources)
        } else {
            pendingMedia = request
            mediaPerm.launch(missing.toTypedArray())
        }
    }

    /**
     * All or nothing: one refused resource denies the request, never a partial grant.
     */
    private fun grantMedia(req: PermissionRequest) {
        val allGranted = req.resources.all { res ->
            when (res) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    granted(Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    granted(Manifest.permission.CAMERA)
                else -> true
            }
        }
        if (allGranted) req.grant(req.resources) else req.deny()
    }

    /**
     * Location is denied when the config disables it or no location permission is declared,
     * granted if either is already held, and otherwise asked for.
     */
    private fun handleGeo(origin: String, cb: GeolocationPermissions.Callback) {
        val perms = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).filter { declared(it) }
        if (!cfg.geolocation || perms.isEmpty()) { cb.invoke(origin, false, false); return }
        if (perms.any { granted(it) }) { cb.invoke(origin, true, false); return }
        pendingGeo = origin to cb
        geoPerm.launch(perms.toTypedArray())
    }

    // ── Vidéo plein écran ──
    private fun enterFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second fullscreen view while one is shown is dismissed at once.
        if (customView != null) { callback.onCustomViewHidden(); return }
        customView = view
        customCallback = callback
        (window.decorView as FrameLayout).addView(
            view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        // Hiding the refresh layout keeps its gesture from reacting under the video.
        swipe.visibility = View.GONE
    }

    private fun exitFullscreen() {
        // Does nothing when no fullscreen video is shown, so the back handler can call it safely.
        val view = customView ?: return
        (window.decorView as FrameLayout).removeView(view)
        customView = null
        customCallback?.onCustomViewHidden()
        customCallback = null
        // Bars come back only when the app is not configured as fullscreen.
        if (!cfg.fullscreen) {
            WindowInsetsControllerCompat(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
        swipe.visibility = View.VISIBLE
    }

    /**
     * Cookies are also flushed on pause so they are stored if the process is stopped.
     */
    override fun onPause() { super.onPause(); webView.onPause(); CookieManager.getInstance().flush() }
    override fun onResume() { super.onResume(); webView.onResume() }
    /**
     * Saved state is what restoreState reads in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); webView.saveState(outState) }
    override fun onDestroy() {
        downloads.release()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
