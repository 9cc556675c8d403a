/*
 * Robolectric tests that drive MainActivity through its lifecycle, its WebViewClient callbacks and
 * the AndroidInterface JavaScript bridge. They check the effects through shadows: started intents,
 * toasts, dialogs, the last loaded URL and the last evaluated script. Most tests first call
 * start(), which answers the storage request so that the game page is already loaded. Hand-built
 * request and error objects let the tests call the client callbacks directly. The screenshot tests
 * use waitFor, because their result arrives on the main looper only after background work.
 */
package com.calvefen.midnightexploration

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.MediaColumns
import android.util.Base64
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics mode runs Android's real bitmap code, which png() needs to produce actual PNG
 * bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The asset page the activity is expected to load; tests compare the shadow WebView's
     * lastLoadedUrl with it.
     */
    private val gameUrl = "file:///android_asset/www/index.html"

    /** Starts the activity and answers its storage request as the user would. */
    private fun start(answer: Int = PackageManager.PERMISSION_GRANTED): ActivityController<MainActivity> {
        // create() is enough here, because the page loads only once the permission request has
        // been answered, not on start or resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // This is non-null only while storage is ungranted, so start() cannot serve tests that
        // grant permissions before creating the activity.
        val request = shadowOf(controller.get()).lastRequestedPermission
        // The same answer is filled in for every requested permission, for example two DENIED
        // entries for READ and WRITE.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { answer })
        // Drops any activity started so far, so a later nextStartedActivity check sees only what
        // the test's own action started.
        shadowOf(controller.get()).clearNextStartedActivities()
        return controller
    }

    private val MainActivity.webView get() = findViewById<WebView>(R.id.webview)
    private val MainActivity.web get() = shadowOf(webView)
    /**
     * The cast throws if nothing is registered under this name, so a renamed bridge fails every
     * bridge test at this point.
     */
    private val MainActivity.bridge get() = web.getJavascriptInterface("AndroidInterface") as MainActivity.AndroidInterface
    private val MainActivity.client: WebViewClient get() = web.webViewClient
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * After the click the looper is idled, so the button's handler and the dialog's dismissal have
     * run before the test asserts.
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A request; WebViewClient passes main-frame errors on to the old callback as well. */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(description: String, code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    /**
     * A 4×3 ARGB bitmap compressed at quality 100 gives a small valid PNG. The screenshot test
     * then compares the stored file against it.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Idles the main looper until [find] gives a value, while the screenshot work runs on Dispatchers.IO. */
    private fun <T> waitFor(find: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            find()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("nothing came within 5 seconds")
    }

    /**
     * setup() runs create, start and resume, yet nothing is loaded until the permission answer
     * arrives. After that, the page loads with JavaScript, DOM storage, file access and the bridge
     * enabled.
     */
    @Test
    fun startAsksForStorageThenLoadsGameWithBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(activity.supportActionBar)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // A zero status-bar bit in the requested visible types means the activity asked for the
        // status bar to be hidden.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars())
        assertTrue(ShadowLog.getLogsForTag("RPGMaker").any { it.msg == "Has index.html: true" })
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertNull(activity.web.lastLoadedUrl)

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(gameUrl, activity.web.lastLoadedUrl)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.allowFileAccess)
        assertTrue(activity.web.getJavascriptInterface("AndroidInterface") is MainActivity.AndroidInterface)
    }

    @Test
    fun startWithStorageAlreadyGrantedLoadsAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Granting before create() means the activity makes no request and loads the game straight
        // from onCreate.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(gameUrl, activity.web.lastLoadedUrl)
    }

    @Test
    fun refusedStorageWarnsAndStillLoadsGame() {
        // Denial does not block the game: a long toast explains the limit, and the page loads
        // anyway.
        val activity = start(PackageManager.PERMISSION_DENIED).get()
        assertEquals("Storage permission is required for saving screenshots. Game will still run with limited functionality.",
            ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertEquals(gameUrl, activity.web.lastLoadedUrl)
    }

    @Test
    fun pageFinishedInjectsFixWithOwnSavePath() {
        val activity = start().get()
        // The injected script must carry the app's external files directory as a single-quoted
        // file URL.
        activity.client.onPageFinished(activity.webView, gameUrl)
        assertTrue(activity.web.lastEvaluatedJavascript
            .contains("'file:///storage/emulated/0/Android/data/com.calvefen.midnightexploration/files/'"))
    }

    @Test
    fun webLinksOpenOutsideOtherUrlsStay() {
        val activity = start().get()
        // An https URL returns true and is handed to an ACTION_VIEW intent. A local asset URL
        // below returns false and starts nothing.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/news")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/news", intent.dataString)

        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, request("file:///android_asset/www/js/main.js")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun missingFilesReloadGameOtherErrorsAreOnlyLogged() {
        val activity = start().get()
        // Counts the log lines that mark a reload. The count adds up over the test, so each
        // expected value includes the earlier reloads.
        fun reloads() = ShadowLog.getLogsForTag("RPGMaker").count { it.msg == "Trying alternative loading methods" }
        // A missing image or sound of the game leaves the page as it is
        activity.client.onReceivedError(activity.webView, request("file:///android_asset/www/img/title.png"),
            error("net::ERR_FILE_NOT_FOUND", WebViewClient.ERROR_FILE_NOT_FOUND))
        // A missing sub-resource does not reload the page.
        assertEquals(0, reloads())
        activity.client.onReceivedError(activity.webView, request(gameUrl, mainFrame = true),
            error("net::ERR_UNSAFE_RESOURCE", WebViewClient.ERROR_UNSAFE_RESOURCE))
        activity.client.onReceivedError(activity.webView, request(gameUrl, mainFrame = true),
            error("net::ERR_TIMED_OUT", WebViewClient.ERROR_TIMEOUT))
        // Of the two main-frame errors, only the timeout reloads the page, which makes the count
        // 1.
        assertEquals(1, reloads())
        assertEquals(gameUrl, activity.web.lastLoadedUrl)
        // The deprecated four-argument callback follows the same rule: ERROR_UNKNOWN is only
        // logged, while the timeout raises the count to 2.
        activity.client.onReceivedError(activity.webView, WebViewClient.ERROR_UNKNOWN, "unknown", gameUrl)
        activity.client.onReceivedError(activity.webView, WebViewClient.ERROR_TIMEOUT, "timeout", gameUrl)
        assertEquals(2, reloads())
    }

    @Test
    fun backKeyAsksBeforeExit() {
        val activity = start().get()
        // Back returns false and pauses the WebView while the exit dialog is shown.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(activity.web.wasOnPauseCalled())
        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.are_you_exit_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The negative button dismisses the dialog and resumes the WebView without finishing. A
        // second dialog's positive button then finishes the activity.
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertTrue(activity.web.wasOnResumeCalled())
        assertFalse(activity.isFinishing)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkOpensInChromeElseInAnyBrowser() {
        val activity = start().get()
        // The first attempt names Chrome's component explicitly. Activity checks are off by
        // default, so the start is recorded even though Chrome is not installed.
        activity.bridge.inAppLink("https://example.com/")
        val chrome = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.android.chrome", "com.android.chrome.Main"), chrome.component)
        assertEquals("https://example.com/", chrome.dataString)

        // A browser with an https VIEW filter is registered so that the fallback intent can
        // resolve once checks are on.
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // With checks on, starting the unresolvable Chrome component throws, and the bridge falls
        // back to a plain ACTION_VIEW for the same URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.bridge.inAppLink("https://example.com/")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/", view.dataString)
    }

    @Test
    fun exitFinishesActivity() {
        val activity = start().get()
        activity.bridge.inAppExit()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editTextSendsTypedTextToPage() {
        val activity = start().get()
        fun open(): Pair<AlertDialog, EditText> {
            activity.bridge.inAppEditText("Name", "Your name", "hero")
            val dialog = latestDialog()
            // The field is read as the first child of the dialog's custom frame, which is where
            // the activity's EditText is expected to sit.
            return dialog to (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText)
        }
        val (empty, emptyField) = open()
        assertTrue(activity.web.wasOnPauseCalled())
        assertEquals("Your name", emptyField.hint.toString())
        // Confirming an empty field evaluates no script, but it still resumes the WebView.
        empty.click(DialogInterface.BUTTON_POSITIVE)
        assertNull(activity.web.lastEvaluatedJavascript)
        assertTrue(activity.web.wasOnResumeCalled())

        val (typed, field) = open()
        field.setText("Ann \"the brave\"")
        typed.click(DialogInterface.BUTTON_POSITIVE)
        // The typed text comes first and the third bridge argument second, both as double-quoted
        // strings. Quotes inside the text arrive backslash-escaped.
        assertEquals("javascript:ShowEditDialog(\"Ann \\\"the brave\\\"\",\"hero\")", activity.web.lastEvaluatedJavascript)

        val (cancelled, _) = open()
        cancelled.click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(cancelled.isShowing)
    }

    @Test
    fun screenshotIsSavedToPicturesAndShared() {
        // The save path depends on external storage being mounted. The failure test sets the
        // opposite state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = start().get()
        val png = png()
        // The input here is a data URL. The failure test passes bare Base64, so both forms reach
        // the decoding step.
        activity.bridge.inAppScreenShotShare("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))

        val chooser = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_String03), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared Uri must be a MediaStore row with a timestamp-like screenshot_<digits>.png
        // name, the PNG type and the app's Pictures folder.
        activity.contentResolver.query(uri,
            arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(0), it.getString(0).matches(Regex("screenshot_\\d+\\.png")))
            assertEquals("image/png", it.getString(1))
            // The trailing slash is trimmed so that the relative path matches whether or not it is
            // stored with one.
            assertEquals("Pictures/MidnightExploration", it.getString(2).trimEnd('/'))
        }
        val saved = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Only the first eight bytes, the PNG signature, are compared between the source image and
        // the saved file.
        assertArrayEquals(png.copyOf(8), saved.copyOf(8))
    }

    @Test
    fun screenshotFailuresAreToldInToasts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        val activity = start().get()
        activity.bridge.inAppScreenShotShare(Base64.encodeToString(png(), Base64.NO_WRAP))
        // With storage unmounted, the bridge reports the failure through the share_String02 toast.
        assertEquals(activity.getString(R.string.share_String02), waitFor { ShadowToast.getTextOfLatestToast() })

        // Resetting first makes waitFor wait for a new toast instead of returning the previous one
        // at once.
        ShadowToast.reset()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        activity.bridge.inAppScreenShotShare(Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP))
        // Bytes that are not an image give a toast with the error prefix, and no chooser is
        // started.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() }.startsWith("Failed to save screenshot: "))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun showToastIsLongOnlyForLong() {
        val activity = start().get()
        // Only the exact string "LONG" selects a long toast; "SHORT" gives a short one.
        activity.bridge.inAppShowToast("Saved", "LONG")
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        activity.bridge.inAppShowToast("Saved", "SHORT")
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blockCaptureSetsSecureFlagUnlessTrue() {
        val activity = start().get()
        // Kotlin binds the infix "and" tighter than "!=", so this reads as (flags and FLAG_SECURE)
        // != 0.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        // "false" sets FLAG_SECURE and "true" clears it.
        activity.bridge.inAppBlockCapture("false")
        assertTrue(secure())
        activity.bridge.inAppBlockCapture("true")
        assertFalse(secure())
    }

    @Test
    fun storagePermissionIsTrueOnlyWhenWriteGranted() {
        val activity = start().get()
        // Answering the request in start() only calls the callback and leaves the app's permission
        // state ungranted, so this is false until WRITE is granted below.
        assertFalse(activity.bridge.checkStoragePermission())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        assertTrue(activity.bridge.checkStoragePermission())
    }

    @Test
    fun lifecyclePassesToWebView() {
        val controller = start()
        val web = controller.get().web
        // Resume and pause of the activity must reach the WebView's own onResume and onPause.
        controller.start().resume()
        assertTrue(web.wasOnResumeCalled())
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.stop().destroy()
        // On destroy the WebView is loaded with empty data, its history is cleared and it is
        // destroyed.
        assertEquals("", web.lastLoadDataWithBaseURL.data)
        assertTrue(web.wasClearHistoryCalled() && web.wasDestroyCalled())
    }
}
