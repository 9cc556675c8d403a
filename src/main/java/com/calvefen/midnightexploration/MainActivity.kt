/*
 * Hosts an HTML5 game bundled under the app's assets in a full-screen, landscape WebView and
 * bridges the page to native dialogs, toasts, sharing and window flags. Startup runs onCreate,
 * then the storage-permission check, then setupWebView either at once or from the permission
 * callback, and only then loads the asset page. Load errors feed tryAlternativeLoading, which
 * walks a fixed list of URLs using the shared alternativeLoads counter. Every finished page gets a
 * JavaScript patch injected. Calls from page script arrive through AndroidInterface off the UI
 * thread and are posted back to it before they touch views or the window.
 */
package com.calvefen.midnightexploration

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The suppression covers the deprecated platform calls used below, such as FLAG_FULLSCREEN, the
 * String overload of shouldOverrideUrlLoading and getExternalStoragePublicDirectory.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. The lifecycle and back-key handlers check isInitialized before using
     * it, because destruction or key events may come before assignment.
     */
    private lateinit var rpgWebView: WebView
    /**
     * Request code that onRequestPermissionsResult matches, so results for other request codes are
     * ignored there.
     */
    private val STORAGE_PERMISSION_REQUEST = 1001
    /**
     * Counts calls to tryAlternativeLoading and is never reset. The value is the number of URLs at
     * the head of the retry list that the next call skips.
     */
    private var alternativeLoads = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set up window features
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The no-title feature has to be requested before setContentView installs the layout, or
        // the request fails.
        setContentView(R.layout.activity_main)

        // DEBUG: Check assets structure
        debugAssets()

        // Hide status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the insets controller hides the status bar. Older releases fall
            // back to the full-screen window flag instead.
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Initialize WebView
        rpgWebView = findViewById(R.id.webview)

        // Check and request permissions
        checkAndRequestPermissions()
    }

    /**
     * Writes what the packaged www folder holds to the debug log. Each probe has its own try, so
     * one failure does not stop the others, and the method never throws.
     */
    private fun debugAssets() {
        Log.d("RPGMaker", "=== DEBUG ASSETS ===")
        try {
            // Check root assets
            val rootAssets = assets.list("")
            Log.d("RPGMaker", "Root assets: ${rootAssets?.joinToString(", ")}")
        } catch (e: Exception) {
            Log.e("RPGMaker", "Error listing root: ${e.message}")
        }

        try {
            // Check www folder
            val wwwAssets = assets.list("www")
            Log.d("RPGMaker", "www folder: ${wwwAssets?.joinToString(", ") ?: "null"}")

            // assets.list can yield null for a path it cannot list, so these checks are skipped in
            // that case.
            if (wwwAssets != null) {
                // Check for index.html
                val hasIndex = wwwAssets.any { it.equals("index.html", ignoreCase = true) }
                Log.d("RPGMaker", "Has index.html: $hasIndex")

                // Check for js folder
                val hasJs = wwwAssets.any { it.equals("js", ignoreCase = true) }
                val hasData = wwwAssets.any { it.equals("data", ignoreCase = true) }
                val hasImg = wwwAssets.any { it.equals("img", ignoreCase = true) }

                Log.d("RPGMaker", "Has js folder: $hasJs")
                Log.d("RPGMaker", "Has data folder: $hasData")
                Log.d("RPGMaker", "Has img folder: $hasImg")
            }

        } catch (e: Exception) {
            Log.e("RPGMaker", "Error listing www: ${e.message}")
        }

        // Try to read index.html directly
        try {
            val inputStream = assets.open("www/index.html")
            val size = inputStream.available()
            Log.d("RPGMaker", "index.html size: $size bytes")

            // Read first few bytes
            val buffer = ByteArray(500)
            // Reads at most 500 bytes. For an empty file, read returns -1, the String constructor
            // then throws, and the catch below logs it.
            val bytesRead = inputStream.read(buffer)
            val firstLine = String(buffer, 0, bytesRead)
            Log.d("RPGMaker", "index.html preview: ${firstLine.take(100)}...")

            inputStream.close()
        } catch (e: Exception) {
            Log.e("RPGMaker", "Cannot read index.html: ${e.message}")
        }
    }

    /**
     * Below API 23, permissions are granted at install time, so the WebView is set up at once.
     * Otherwise it is set up here only when nothing is missing, and otherwise from
     * onRequestPermissionsResult.
     */
    private fun checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionsNeeded = mutableListOf<String>()

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (permissionsNeeded.isNotEmpty()) {
                requestPermissions(permissionsNeeded.toTypedArray(), STORAGE_PERMISSION_REQUEST)
            } else {
                setupWebView()
            }
        } else {
            setupWebView()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // If the request is interrupted, grantResults can be empty. The loop then never runs,
        // allGranted stays true, and no toast is shown.
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            var allGranted = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                    break
                }
            }

            if (!allGranted) {
                Toast.makeText(this,
                    "Storage permission is required for saving screenshots. Game will still run with limited functionality.",
                    Toast.LENGTH_LONG).show()
            }
            // The game loads whether or not access was granted. Denial only produces the warning
            // above.
            setupWebView()
        }
    }

    /**
     * Must run after rpgWebView is assigned. It configures settings, installs the client and JS
     * bridge, and finally starts the first load.
     */
    private fun setupWebView() {
        val webSettings = rpgWebView.settings

        // Enable JavaScript
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        // File and content access
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true

        // Storage, cache and mixed content settings
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Viewport, media and encoding settings
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        // Lets game audio start without a prior tap on the page.
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.defaultTextEncodingName = "utf-8"

        // Windows, images and zoom
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false

        // Hardware-accelerated rendering
        rpgWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Enable debugging
        WebView.setWebContentsDebuggingEnabled(true)

        // The two shouldOverrideUrlLoading overloads share handleExternalUrl. The two
        // onReceivedError overloads both end in tryAlternativeLoading.
        rpgWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return handleExternalUrl(request.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleExternalUrl(url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d("RPGMaker", "Page started: $url")
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.d("RPGMaker", "Page finished: $url")

                // Apply RPG Maker specific fix
                injectRpgMakerFix()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)

                // This overload belongs to API 23 and above. The description text decides the
                // retry below, and the fallback string matches neither marker.
                val errorDescription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    error.description.toString()
                } else {
                    "Unknown error"
                }

                Log.e("RPGMaker", "Error loading ${request.url}: $errorDescription")

                // Only failures of the main document start a retry, so a missing image or script
                // inside the page does not reload the game.
                if (request.isForMainFrame && (errorDescription.contains("FILE_NOT_FOUND") ||
                    errorDescription.contains("UNSAFE_RESOURCE"))) {
                    // Try loading with different method
                    runOnUiThread {
                        tryAlternativeLoading()
                    }
                }
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e("RPGMaker", "Error $errorCode: $description - $failingUrl")

                // Handle specific errors
                if (errorCode == ERROR_FILE_NOT_FOUND || errorCode == ERROR_UNKNOWN) {
                    runOnUiThread {
                        tryAlternativeLoading()
                    }
                }
            }
        }

        // Add JavaScript interface
        rpgWebView.addJavascriptInterface(AndroidInterface(this), "AndroidInterface")

        // Load the game
        loadGameFromAssets()
    }

    private fun handleExternalUrl(url: String): Boolean {
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } else {
            false
        }
    }

    /**
     * First load attempt. Retries are driven by the error callbacks through tryAlternativeLoading,
     * not by this method.
     */
    private fun loadGameFromAssets() {
        Log.d("RPGMaker", "Loading game from assets/www/")

        // First method: load index.html directly
        try {
            rpgWebView.loadUrl("file:///android_asset/www/index.html")
        } catch (e: Exception) {
            Log.e("RPGMaker", "Method 1 failed: ${e.message}")
            // Second method: Try alternative
            tryAlternativeLoading()
        }
    }

    private fun tryAlternativeLoading() {
        Log.d("RPGMaker", "Trying alternative loading methods")

        // Worked order: the first call skips 0 entries and loads www/index.html, the second skips
        // 1 and loads index.html at the asset root, the third loads the www/ directory URL, and
        // from the fourth on drop leaves an empty list, so nothing loads.
        val loadAttempts = listOf(
            "file:///android_asset/www/index.html",
            "file:///android_asset/index.html",
            "file:///android_asset/www/"
        )

        // loadUrl never throws: each call tries the next URL, and stops once all were tried
        for (url in loadAttempts.drop(alternativeLoads++)) {
            try {
                Log.d("RPGMaker", "Trying: $url")
                rpgWebView.loadUrl(url)
                break
            } catch (e: Exception) {
                Log.e("RPGMaker", "Failed $url: ${e.message}")
            }
        }
    }

    /**
     * Builds a self-invoking script as a raw string and runs it in the current page. It sets a
     * save path, a black background with an opacity nudge after 100 ms, and multi-touch blocking.
     */
    private fun injectRpgMakerFix() {
        // Save path, background and multi-touch adjustments for RPG Maker games on Android
        val jsCode = """
            (function() {
                console.log("RPG Maker MZ Android fix injected");
                
                // Fix for RPG Maker MZ on Android
                if (typeof Utils !== 'undefined' && Utils.isMobileDevice) {
                    console.log("Mobile device detected");
                    
                    // Fix for file paths on Android
                    try {
                        if (typeof StorageManager !== 'undefined') {
                            var originalSavePath = StorageManager.savePath;
                            StorageManager.savePath = function() {
                                return 'file:///storage/emulated/0/Android/data/$packageName/files/';
                            };
                            console.log("Storage path fixed");
                        }
                    } catch (e) {
                        console.log("Storage fix error:", e);
                    }
                }
                
                // Fix for white screen issue
                setTimeout(function() {
                    if (document.body) {
                        document.body.style.backgroundColor = '#000000';
                        document.body.style.opacity = 0.99;
                        setTimeout(function() {
                            document.body.style.opacity = 1;
                        }, 50);
                    }
                }, 100);
                
                // Fix for RPG Maker MZ touch input
                document.addEventListener('touchstart', function(e) {
                    if (e.touches.length > 1) {
                        e.preventDefault();
                    }
                }, { passive: false });
                
                document.addEventListener('touchmove', function(e) {
                    if (e.touches.length > 1) {
                        e.preventDefault();
                    }
                }, { passive: false });
            })();
        """.trimIndent()

        rpgWebView.evaluateJavascript(jsCode, null)
    }

    /**
     * Shows a blocking text prompt and pauses the WebView while it is open. Both buttons resume
     * it, so the game never stays paused after the dialog closes.
     */
    private fun showEditDialog(title: String, msg: String, varlet: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setCancelable(false)
        val input = EditText(this)
        input.hint = msg
        input.inputType = InputType.TYPE_CLASS_TEXT
        builder.setView(input)
        rpgWebView.onPause()
        builder.setPositiveButton(getString(R.string.are_you_Ok)) { _, _ ->
            val text = input.text.toString()
            // An empty entry sends nothing back to the page, but the WebView is still resumed
            // below.
            if (text.isNotEmpty()) {
                // Pass the values as quoted JS string literals
                rpgWebView.evaluateJavascript("javascript:ShowEditDialog(${JSONObject.quote(text)},${JSONObject.quote(varlet)})", null)
            }
            rpgWebView.onResume()
        }
        builder.setNegativeButton(getString(R.string.are_you_Cancel)) { dialog, _ ->
            rpgWebView.onResume()
            dialog.cancel()
        }
        builder.show()
    }

    /**
     * Called from the JS bridge thread. Decoding runs on the IO dispatcher, so a large image does
     * not block the page, and any exception from decode or save is reported as a toast on the UI
     * thread.
     */
    private fun handleBase64Data(base64Data: String) {
        // Decode base64 image data and save/share
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bitmap = getBitmapFromBase64(base64Data)
                saveAndShareBitmap(bitmap)
            } catch (e: Exception) {
                Log.e("RPGMaker", "Error handling screenshot: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Failed to save screenshot: ${e.message}",
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Example: "data:image/png;base64,AAAA" is cut after its first comma to "AAAA", while input
     * with no comma passes through whole. If the bytes are not an image, the null result fails the
     * non-null return type and the exception reaches the caller's catch.
     */
    private fun getBitmapFromBase64(base64Data: String): Bitmap {
        // Remove data URL prefix if present
        val cleanBase64 = if (base64Data.contains(",")) {
            base64Data.substring(base64Data.indexOf(",") + 1)
        } else {
            base64Data
        }

        // Decode base64 to byte array
        val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)

        // Convert to bitmap
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    /**
     * Runs on the IO dispatcher, but all writing, compressing and sharing is posted to the UI
     * thread. The filename is built from the clock, so a value of 12345 gives
     * screenshot_12345.png.
     */
    private fun saveAndShareBitmap(bitmap: Bitmap) {
        if (!isExternalStorageWritable()) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, getString(R.string.share_String02),
                    Toast.LENGTH_SHORT).show()
            }
            return
        }

        val filename = "screenshot_${System.currentTimeMillis()}"
        val fullFilename = "$filename.png"

        runOnUiThread {
            try {
                var imageUri: Uri? = null

                // API 29 and above insert a MediaStore row under Pictures/MidnightExploration and
                // write through its Uri. If insert returns null, nothing is written or shared and
                // no error is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // For Android 10 and above (Scoped Storage)
                    val resolver = contentResolver
                    if (resolver != null) {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, fullFilename)
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MidnightExploration")
                        }

                        imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        imageUri?.let {
                            resolver.openOutputStream(it)?.use { outputStream ->
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                            }
                            shareImage(it)
                        }
                    }
                } else {
                    // For Android 9 and below (Traditional storage)
                    val pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    val gameDir = File(pictureDir, "MidnightExploration")
                    // mkdirs also creates missing parent folders. Its result is not checked, and a
                    // failed create surfaces as an exception from FileOutputStream.
                    if (!gameDir.exists()) gameDir.mkdirs()

                    val imageFile = File(gameDir, fullFilename)

                    FileOutputStream(imageFile).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }

                    shareImage(getImageUri(imageFile))
                }
            } catch (e: Exception) {
                Log.e("RPGMaker", "Error saving screenshot: ${e.message}")
                Toast.makeText(this@MainActivity, "Failed to save screenshot: ${e.message}",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The chooser lets the user pick the target app, and the read-grant flag lets that app open a
     * content Uri it has no permission of its own for.
     */
    private fun shareImage(imageUri: Uri) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_String03)))
    }

    private fun getImageUri(imageFile: File): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, "$packageName.provider", imageFile)
        }
        return Uri.fromFile(imageFile)
    }

    private fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Loading a blank page and clearing history before destroy stops the game's content before the
     * view is released. The WebView is released before the activity's own teardown runs.
     */
    override fun onDestroy() {
        if (::rpgWebView.isInitialized) {
            rpgWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            rpgWebView.clearHistory()
            rpgWebView.destroy()
        }
        super.onDestroy()
    }

    /**
     * The WebView is paused before the activity pauses, and resumed in onResume only after
     * super.onResume.
     */
    override fun onPause() {
        if (::rpgWebView.isInitialized) {
            rpgWebView.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::rpgWebView.isInitialized) {
            rpgWebView.onResume()
        }
    }

    /**
     * Back never leaves directly. It pauses the game and asks. Yes finishes the activity, and No
     * resumes the WebView and closes the dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (::rpgWebView.isInitialized) {
                rpgWebView.onPause()
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.are_you_exit_title))
            builder.setCancelable(false)
            builder.setPositiveButton(getString(R.string.are_you_exit_yes)) { _, _ ->
                finish()
            }.setNegativeButton(getString(R.string.are_you_exit_no)) { dialog, _ ->
                if (::rpgWebView.isInitialized) {
                    rpgWebView.onResume()
                }
                dialog.cancel()
            }
            builder.create().show()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    // JavaScript interface for communication
    inner class AndroidInterface(private val activity: MainActivity) {

        @JavascriptInterface
        fun inAppLink(url: String) {
            // First tries the explicit browser component named in the string. If it cannot be
            // found, it falls back to a generic view intent for the URL.
            runOnUiThread {
                try {
                    val intent = Intent(Intent.ACTION_MAIN).apply {
                        component = ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main")
                        addCategory(Intent.CATEGORY_LAUNCHER)
                        data = Uri.parse(url)
                    }
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }

        @JavascriptInterface
        fun inAppExit() {
            runOnUiThread {
                finish()
            }
        }

        @JavascriptInterface
        fun inAppEditText(title: String, msg: String, varlet: String) {
            runOnUiThread {
                activity.showEditDialog(title, msg, varlet)
            }
        }

        /**
         * No UI-thread post is needed here, because handleBase64Data starts its own coroutine.
         */
        @JavascriptInterface
        fun inAppScreenShotShare(base64Data: String) {
            activity.handleBase64Data(base64Data)
        }

        @JavascriptInterface
        fun inAppShowToast(message: String, time: String) {
            runOnUiThread {
                // Only the exact string "LONG" gives a long toast. Any other value, including
                // "long", gives a short one.
                val duration = if (time == "LONG") Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                Toast.makeText(activity, message, duration).show()
            }
        }

        @JavascriptInterface
        fun inAppBlockCapture(state: String) {
            runOnUiThread {
                // The string "true" clears FLAG_SECURE so capture is allowed. Any other value sets
                // it, which blocks screenshots and recording of the window.
                if (state == "true") {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }

        @JavascriptInterface
        fun checkStoragePermission(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
        }
    }
}
