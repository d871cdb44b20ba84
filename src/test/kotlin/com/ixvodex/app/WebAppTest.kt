/*
 * Robolectric tests for WebViewActivity: its Native bridge, called through reflection as the
 * page's script would call it, and its WebView and WebChrome clients. Two shadows are installed
 * for the whole class. One is a geocoder that returns one fixed address, and the other records the
 * WebView debugging flag. Each test starts its own activity. native invokes a bridge method by
 * name and idles the main looper, so posted work finishes before the asserts. The tests cover
 * layout storage, photo files, location, import links, reminders, clipboard, sharing, file
 * capture, back handling, theme changes and page permissions.
 */
package com.ixvodex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebAppTest.PlaceGeocoder::class, InspectableWebView::class])
class WebAppTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The place that the device's geocoder knows for any point. */
    @Implements(Geocoder::class)
    class PlaceGeocoder {
        // Ignores the coordinates and max and returns one address with sub-locality, locality and
        // admin area set.
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale.ENGLISH).apply { subLocality = "Patong"; locality = "Kathu"; adminArea = "Chang Wat Phuket" })
    }

    /**
     * The default intent carries no data or extras.
     */
    private fun start(intent: Intent = Intent(app, WebViewActivity::class.java)): ActivityController<WebViewActivity> =
        Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()

    private fun web(c: ActivityController<WebViewActivity>) = shadowOf(c.get().views().filterIsInstance<WebView>().single())

    /** Calls the page's Native bridge as the page's script would. */
    private fun ActivityController<WebViewActivity>.native(name: String, vararg args: Any?): Any? {
        val bridge = web(this).getJavascriptInterface("Native")
        // Returns whatever the bridge method returned, after the looper has run.
        return bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args).also { idle() }
    }

    @Test
    fun layoutIsSavedAndLoadedAgain() {
        // Saved through one activity and loaded through a second, so the layout outlives the
        // instance.
        start().native("save", """{"cols":3}""")
        assertEquals("""{"cols":3}""", start().native("load"))
    }

    @Test
    fun photosAreStoredReadHashedAndDeleted() {
        val c = start()
        // Seven bytes, so usageBytes must report 7, the decoded size and not the length of the
        // data URL.
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val url = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        val id = c.native("savePhoto", url) as String
        assertTrue(id.endsWith(".png"))
        assertEquals(url, c.native("loadPhoto", id))
        assertEquals(7L, c.native("usageBytes"))
        // photoUrl must give a URI whose path points to an existing file.
        assertTrue(File(Uri.parse(c.native("photoUrl", id) as String).path!!).exists())
        // djb2 starts at 5381 and, for each character, multiplies by 33 and xors in the char code.
        // For "a" (97): 5381 × 33 = 177573 = 0x2B5A5, and xor 0x61 gives 0x2B5C4.
        val djb2 = url.fold(5381) { h, ch -> (h * 33) xor ch.code }
        // Formatted as eight uppercase hex digits, so the example above becomes 0002B5C4. A
        // negative Int already yields eight digits.
        assertEquals(Integer.toHexString(djb2).uppercase().padStart(8, '0'), c.native("photoSha", id))
        // An id containing a parent-folder step reads as "" rather than as the layout file.
        assertEquals("", c.native("loadPhoto", "../layout.json"))
        assertEquals(true, c.native("deletePhoto", id))
        assertEquals("", c.native("loadPhoto", id))
        // A data URL with no payload saves nothing and returns "".
        assertEquals("", c.native("savePhoto", "data:image/jpeg;base64,"))
    }

    @Test
    fun sweepDeletesOnlyOldUnusedPhotos() {
        val c = start()
        val jpeg = "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)
        // Three identical payloads still get three distinct ids, as the directory listing below
        // confirms.
        val (kept, unused, fresh) = List(3) { c.native("savePhoto", jpeg) as String }
        val dir = File(c.get().getExternalFilesDir(null), "photos")
        // kept and unused are backdated by two minutes; fresh keeps its new time.
        for (name in listOf(kept, unused)) File(dir, name).setLastModified(System.currentTimeMillis() - 120_000)
        // The argument is a comma-separated list of names in use, and "other" matches no file.
        // Only unused is both old and unlisted, so exactly one file goes. fresh stays although it
        // is not listed.
        assertEquals(1, c.native("sweepPhotos", "$kept,other"))
        assertEquals(listOf(fresh, kept).sorted(), dir.list()!!.sorted())
    }

    @Test
    fun locationIsReadNamedAndWokenAfterThePermission() {
        val c = start()
        // No fix yet, so loc is "".
        assertEquals("", c.native("loc"))
        // Without the permission, wakeLoc asks for fine location, and only for that.
        c.native("wakeLoc")
        val ask = shadowOf(c.get()).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The result is delivered with the same request code and permission that were asked for.
        c.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 7.8965; longitude = 98.2964; time = 1 })
        idle()
        // Coordinates use six decimals, joined as "lat,lng".
        assertEquals("7.896500,98.296400", c.native("loc"))
        // After the fix, locDebug starts with "perm:fine prov:" and ends with "fresh:true".
        assertTrue(c.native("locDebug") as String, (c.native("locDebug") as String).startsWith("perm:fine prov:"))
        assertTrue((c.native("locDebug") as String).endsWith("fresh:true"))
        // From the shadow's address, the name joins the sub-locality with the admin area minus its
        // leading "Chang Wat ", and the locality is not used.
        assertEquals("Patong, Phuket", c.native("locName", "7.8965", "98.2964"))
    }

    @Test
    fun importLinkReachesThePageAtStartAndWhileRunning() {
        // The manifest must route this scheme's link to WebViewActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ixvodex://import#payload-1")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(WebViewActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val c = start(link.setClass(app, WebViewActivity::class.java))
        // The payload after '#' is handed out once; the next call gives "".
        assertEquals("payload-1", c.native("consumeImport"))
        assertEquals("", c.native("consumeImport"))
        // A link from this host brings no import. The next link's d parameter becomes the new
        // payload, and only that one reloads the page.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/i?d=x")))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://import-two.example/i?d=payload-2")))
        assertEquals(1, web(c).reloadInvocations)
        assertEquals("payload-2", c.native("consumeImport"))
    }

    @Test
    fun reminderAlarmPostsItsNotificationAndCanBeCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val c = start()
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // remind returns true for a time one minute ahead, with title, body and id 42.
        assertEquals(true, c.native("remind", System.currentTimeMillis() + 60_000, "Return the car", "Fuel full", 42))
        // Sends the alarm's PendingIntent at once rather than waiting, so ReminderReceiver posts
        // the notification under id 42.
        am.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(42)
        assertEquals("Return the car", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Fuel full", n.extras.getString(Notification.EXTRA_TEXT))
        // Cancelling with the same id removes the scheduled alarm.
        c.native("cancelRemind", 42)
        assertTrue(am.scheduledAlarms.isEmpty())

        // With exact alarms disallowed, remind still schedules one alarm and also opens the
        // settings screen that asks for exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        c.native("remind", System.currentTimeMillis() + 60_000, "Later", "", 43)
        assertEquals(1, am.scheduledAlarms.size)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(c.get()).nextStartedActivity.action)
    }

    @Test
    fun clipReadsTheClipboard() {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", "PLATE 1234"))
        // clip returns the primary clip's plain text.
        assertEquals("PLATE 1234", start().native("clip"))
    }

    @Test
    fun shareMessagesMapsAndLinksStartTheirIntents() {
        val c = start()
        val a = shadowOf(c.get())
        c.native("share", "Protocol text")
        val chooser = a.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // share wraps a text intent in a chooser; the text travels as EXTRA_TEXT of the inner
        // intent.
        assertEquals("Protocol text", (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT))
        c.native("openWa", "https://wa.me/66812345678")
        assertEquals("https://wa.me/66812345678", a.nextStartedActivity.dataString)
        c.native("openMaps", "Patong Beach")
        // The query is URI-encoded, so the space becomes %20.
        assertEquals("geo:0,0?q=Patong%20Beach", a.nextStartedActivity.dataString)
        val client = web(c).webViewClient
        // tel: links are taken out of the WebView and open the dialer.
        assertTrue(client.shouldOverrideUrlLoading(c.get().views().filterIsInstance<WebView>().single(), "tel:+6676123456"))
        assertEquals(Intent.ACTION_DIAL, a.nextStartedActivity.action)
        // A wa.me link opens with ACTION_VIEW, even with a null view.
        assertTrue(client.shouldOverrideUrlLoading(null, "https://wa.me/6676"))
        assertEquals(Intent.ACTION_VIEW, a.nextStartedActivity.action)
        // Other https pages stay inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://example.com/"))
    }

    @Test
    fun fileChooserGetsTheCapturedPhoto() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val c = start()
        var got: Array<Uri>? = null
        // Returning true means the chooser request was accepted; the activity starts an image
        // capture for a result.
        assertTrue(web(c).webChromeClient.onShowFileChooser(null, ValueCallback { got = it }, null))
        val capture = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT) as Uri?
        assertEquals("content://com.ixvodex.app.fileprovider/caps/", uri.toString().substringBeforeLast('/') + "/")
        // RESULT_OK with no data must still hand the capture's output URI to the page's callback.
        shadowOf(c.get()).receiveResult(capture, android.app.Activity.RESULT_OK, null)
        assertEquals(listOf(uri), got!!.toList())
    }

    @Test
    fun backGoesToThePageAndExitFinishes() {
        val c = start()
        @Suppress("DEPRECATION") c.get().onBackPressed()
        // Back hands control to the page, and the activity stays open until the page calls exit.
        assertEquals("window.spBack ? spBack() : Native.exit()", web(c).lastEvaluatedJavascript)
        assertFalse(c.get().isFinishing)
        c.native("exit")
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun dayNightChangeReachesThePage() {
        val c = start()
        val before = c.get()
        assertEquals("light", c.native("sysTheme"))
        // A night-mode change keeps the same activity instance. It runs applyTheme on the page and
        // leaves the loaded page in place.
        c.configurationChange(Configuration(app.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        })
        assertTrue(before === c.get())
        assertEquals("window.applyTheme&&applyTheme()", web(c).lastEvaluatedJavascript)
        assertEquals("dark", c.native("sysTheme"))
        assertEquals("file:///android_asset/index.html", web(c).lastLoadedUrl)
    }

    @Test
    fun onlyTheAppsOwnPageGetsTheCameraAndNoDebuggerInARelease() {
        val c = start()
        // false means setWebContentsDebuggingEnabled(false) was called during start; null would
        // mean it was never called.
        assertEquals(false, InspectableWebView.inspectable)
        // Sends a video-capture request from the given origin and reports which callback ran, or
        // "none" if neither did.
        fun ask(origin: String): String {
            var answer = "none"
            web(c).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(res: Array<String>) { answer = "granted" }
                override fun deny() { answer = "denied" }
            })
            return answer
        }
        assertEquals("granted", ask("file:///"))
        assertEquals("denied", ask("https://ads.example/"))
    }
}
