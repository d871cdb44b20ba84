/*
 * Runs the app's HTML page in one full-screen WebView and gives it a JavaScript bridge named
 * "Native" for layout storage, photo files, location, reminders, sharing, the clipboard and HTTP
 * posts. Location fixes from the fused client and the framework providers collect in freshLoc,
 * which loc() reads. A page file-chooser request is stored in fileCb, goes through the camera
 * permission launcher to launchCamera, and is answered by the camera result. Deep links caught by
 * grabImport hold a payload in pendingImport until the page takes it once through consumeImport.
 * Network threads send results back by running page functions on the UI thread, and Back is passed
 * to the page.
 */
package com.ixvodex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class WebViewActivity : AppCompatActivity() {

    /**
     * Created in onCreate. The bridge, the lifecycle callbacks and the network threads all run
     * JavaScript through it, so they need onCreate to have run first.
     */
    private lateinit var web: WebView
    /**
     * The WebView file-chooser callback that is still waiting. onShowFileChooser sets it, and each
     * way a request can end clears it: the camera result, a denied camera permission, or a failed
     * launch.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * The content URI handed to the camera app as its output target. The camera result reads it
     * and clears it.
     */
    private var captureUri: Uri? = null
    /**
     * The newest fix from any source. loc() uses it before any last-known location. Nothing resets
     * it to null, so once it is set, onResume stops asking for new fixes.
     */
    private var freshLoc: Location? = null
    /**
     * A deep-link payload the page has not read yet. consumeImport empties it.
     */
    private var pendingImport: String? = null
    /**
     * Added to photo file names so two saves in the same millisecond still get different names.
     */
    private var photoSeq = 0

    // Framework location listener; stops listening after the first fix.
    private val locListener = object : LocationListener {
        // removeUpdates drops this listener from every provider it was registered on, so the first
        // provider to report ends the updates from all of them. Failures are ignored.
        override fun onLocationChanged(l: Location) {
            freshLoc = l
            try { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this) } catch (e: Exception) {}
        }
        @Deprecated("Deprecated in Java") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Makes two separate attempts, each in its own try, so a failure of the fused client does not
     * skip the framework path. Every call returns at once, and freshLoc is filled later by
     * callbacks in whatever order they arrive.
     */
    private fun requestFreshLocation() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The cached last location and a fresh current-location request both overwrite
                // freshLoc when they are non-null. The one that completes last wins.
                val fused = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this)
                fused.lastLocation.addOnSuccessListener { l -> if (l != null) freshLoc = l }
                fused.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY, null).addOnSuccessListener { l -> if (l != null) freshLoc = l }
            }
        } catch (e: Exception) {}
        try {
            val has = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // The permission check is repeated because the first block's check only lives inside
            // its own try.
            if (!has) return
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // request from every enabled provider
            for (pv in lm.getProviders(true)) {
                // Asks for updates every 1000 ms with no minimum distance, delivered on the main
                // looper, so locListener writes freshLoc on the UI thread.
                try { lm.requestLocationUpdates(pv, 1000L, 0f, locListener, mainLooper) } catch (e: Exception) {}
            }
            for (pv in lm.getProviders(true)) {
                // Fills freshLoc only while it is still null. A fix that has already arrived is
                // never replaced, and the first enabled provider with a cached value wins.
                try { val loc = lm.getLastKnownLocation(pv); if (loc != null && freshLoc == null) freshLoc = loc } catch (e: SecurityException) {}
            }
        } catch (e: Exception) {}
    }

    /**
     * Takes and clears both fields before answering, so the next chooser request starts empty. If
     * the user cancels or there is no URI, the page gets an empty array, which means no file was
     * chosen.
     */
    private val camera =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val cb = fileCb; fileCb = null
            val uri = captureUri; captureUri = null
            cb?.onReceiveValue(if (r.resultCode == RESULT_OK && uri != null) arrayOf(uri) else emptyArray())
        }

    /**
     * On grant, carries on to launchCamera with fileCb still stored. On denial, answers the
     * chooser with an empty array.
     */
    private val askCam =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) launchCamera() else { fileCb?.onReceiveValue(emptyArray()); fileCb = null }
        }

    /**
     * Only a grant starts a location request. After a denial, loc() keeps returning "" unless
     * coarse permission is already held.
     */
    private val askLoc =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) requestFreshLocation()
        }

    /**
     * The result is ignored. remind schedules its alarm whatever the user chooses.
     */
    private val askNotif =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Uses the app-specific external directory, or internal filesDir when getExternalFilesDir
     * returns null. mkdirs runs on every call and leaves an existing directory unchanged.
     */
    private fun photoDir(): File = File(getExternalFilesDir(null) ?: filesDir, "photos").apply { mkdirs() }
    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with "_", so an
     * ID cannot name a subdirectory. Empty input and names made only of dots become "invalid". For
     * example, "a/b.jpg" becomes "a_b.jpg" and ".." becomes "invalid".
     */
    private fun safeId(id: String): String = id.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "invalid" }.takeIf { it.any { c -> c != '.' } } ?: "invalid"

    /**
     * The order matters. A location request starts first so a fix may be ready when the page asks.
     * The bridge is attached and the import is captured before loadUrl, so the page can see both
     * on its first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestFreshLocation()
        // Remote debugging follows the FLAG_DEBUGGABLE bit of the installed build.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        web = WebView(this)
        setContentView(web)
        web.settings.apply {
            javaScriptEnabled = true
            textZoom = 100
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // Bridge methods run on a WebView background thread, not the UI thread. That is why UI
        // work goes through runOnUiThread and network work gets its own Thread. Most methods catch
        // everything and return a fixed value ("", false, 0 or -1) instead of throwing into
        // JavaScript.
        web.addJavascriptInterface(object {
            // save replaces layout.json with the whole string. load returns "" both when the file
            // is missing and when it is empty.
            @JavascriptInterface fun save(json: String) { try { File(getExternalFilesDir(null), "layout.json").writeText(json) } catch (e: Exception) {} }
            @JavascriptInterface fun load(): String { return try { val f = File(getExternalFilesDir(null), "layout.json"); if (f.exists()) f.readText() else "" } catch (e: Exception) { "" } }
            // Accepts a full data URL or bare base64, because substringAfter returns the whole
            // string when there is no comma. The extension is png only for a data:image/png prefix
            // and jpg otherwise. It returns the file name, such as p_<millis>_<seq>.jpg, as the
            // photo ID, or "" on failure.
            @JavascriptInterface fun savePhoto(dataUrl: String): String {
                return try {
                    val b64 = dataUrl.substringAfter(",", dataUrl)
                    val data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
                    // An empty decode result means there is nothing to store, so no file is
                    // created.
                    if (data.isEmpty()) return ""
                    val ext = if (dataUrl.startsWith("data:image/png")) "png" else "jpg"
                    val name = "p_${System.currentTimeMillis()}_${photoSeq++}.$ext"
                    val out = File(photoDir(), name)
                    val tmp = File(photoDir(), "$name.tmp")
                    // Writing to a .tmp name first means an interrupted write leaves only a .tmp
                    // file, which sweepPhotos removes later.
                    tmp.writeBytes(data)
                    if (!tmp.renameTo(out)) {
                        // Rename failed: write the final file directly and drop the temp file.
                        out.writeBytes(data)
                        tmp.delete()
                    }
                    // Reports success only if the final file exists and is not empty.
                    if (out.exists() && out.length() > 0) name else ""
                } catch (e: Exception) { "" }
            }
            @JavascriptInterface fun photoUrl(fileId: String): String { return try { val f = File(photoDir(), safeId(fileId)); if (f.exists()) "file://" + f.absolutePath else "" } catch (e: Exception) { "" } }
            // The MIME type comes from the suffix of the raw ID, while the file is looked up by
            // its sanitized name. NO_WRAP keeps the base64 on one line inside the data URL.
            @JavascriptInterface fun loadPhoto(fileId: String): String { return try { val f = File(photoDir(), safeId(fileId)); if (!f.exists()) "" else { val mime = if (fileId.endsWith(".png")) "image/png" else "image/jpeg"; "data:$mime;base64," + android.util.Base64.encodeToString(f.readBytes(), android.util.Base64.NO_WRAP) } } catch (e: Exception) { "" } }
            // Returns false both when the file is missing and when the delete fails.
            @JavascriptInterface fun deletePhoto(fileId: String): Boolean { return try { File(photoDir(), safeId(fileId)).delete() } catch (e: Exception) { false } }
            // Sums every entry in the photo directory, .tmp files included. Returns 0 when the
            // directory cannot be listed.
            @JavascriptInterface fun usageBytes(): Long { return try { photoDir().listFiles()?.sumOf { it.length() } ?: 0L } catch (e: Exception) { 0L } }
            // Hashes exactly the data URL that loadPhoto would return for the same ID, so the same
            // bytes and suffix always give the same value. Int multiplication wraps on overflow. A
            // negative h such as -1 prints as FFFFFFFF, and padStart keeps shorter results at
            // eight digits.
            @JavascriptInterface fun photoSha(fileId: String): String {
                return try {
                    val f = File(photoDir(), safeId(fileId))
                    if (!f.exists()) return ""
                    val mime = if (fileId.endsWith(".png")) "image/png" else "image/jpeg"
                    val b64 = "data:$mime;base64," + android.util.Base64.encodeToString(f.readBytes(), android.util.Base64.NO_WRAP)
                    // djb2 over the data URL: h = (h*33)^ch, printed as unsigned 32-bit hex.
                    var h = 5381
                    for (ch in b64) h = (h * 33) xor ch.code
                    java.lang.Long.toString(h.toUInt().toLong(), 16).uppercase().padStart(8, '0')
                } catch (e: Exception) { "" }
            }
            // usedCsv lists the IDs the page still refers to. They are sanitized the same way as
            // lookups, so they match the stored names. An empty list makes every file older than
            // 60 s eligible. Returns the number of files deleted, or -1 on error.
            @JavascriptInterface fun sweepPhotos(usedCsv: String): Int {
                return try {
                    val used = usedCsv.split(',').filter { it.isNotEmpty() }.map { safeId(it) }.toHashSet()
                    val now = System.currentTimeMillis()
                    var deleted = 0
                    photoDir().listFiles()?.forEach { f ->
                        // Only temp files and unused photos older than 60s.
                        val old = now - f.lastModified() > 60_000L
                        // A .tmp file is deleted even if its name appears in the used list. The
                        // age check protects a photo saved in the last minute that the page has
                        // not recorded yet.
                        if (f.isFile && old && (f.name.endsWith(".tmp") || f.name !in used)) {
                            if (f.delete()) deleted += 1
                        }
                    }
                    deleted
                } catch (e: Exception) { -1 }
            }
            // Finish the Activity.
            @JavascriptInterface fun exit() { runOnUiThread { finish() } }
            // Builds a one-line status such as "perm:fine prov:gps+network last:1 fresh:false".
            // Fine location is reported ahead of coarse when both are granted, and "prov:OFF"
            // means no provider is enabled.
            @JavascriptInterface fun locDebug(): String { return try { val f = ContextCompat.checkSelfPermission(this@WebViewActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; val c = ContextCompat.checkSelfPermission(this@WebViewActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED; val lm = getSystemService(LOCATION_SERVICE) as LocationManager; val provs = lm.getProviders(true).joinToString("+"); val last = lm.getProviders(true).count { try { lm.getLastKnownLocation(it) != null } catch (e: SecurityException) { false } }; "perm:${if (f) "fine" else if (c) "coarse" else "NONE"} prov:${if (provs.isEmpty()) "OFF" else provs} last:$last fresh:${freshLoc != null}" } catch (e: Exception) { "err:${e.javaClass.simpleName}" } }
            // Asks for fine location whenever it is missing, even if coarse is granted. On a
            // grant, the askLoc callback starts requestFreshLocation.
            @JavascriptInterface fun wakeLoc() { runOnUiThread { if (ContextCompat.checkSelfPermission(this@WebViewActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) askLoc.launch(Manifest.permission.ACCESS_FINE_LOCATION) else requestFreshLocation() } }
            // Returns true if any one of the three build-string substrings matches.
            @JavascriptInterface fun isEmu(): Boolean { return (Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("emulator") || Build.PRODUCT.contains("sdk")) }
            // Reads the current night-mode bits. onConfigurationChanged prompts the page to ask
            // again.
            @JavascriptInterface fun sysTheme(): String { return if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) "dark" else "light" }
            // Returns "lat,lng" with six decimals in the US locale, so the decimal separator is
            // always a dot, for example "13.756331,100.501762". It uses freshLoc first, then the
            // newest last-known fix by time, and returns "" when there is no permission or no fix.
            @JavascriptInterface fun loc(): String {
                return try {
                    if (ContextCompat.checkSelfPermission(this@WebViewActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this@WebViewActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ""
                    else {
                        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
                        val lasts = lm.getProviders(true).mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: SecurityException) { null } }
                        val l = freshLoc ?: lasts.maxByOrNull { it.time }
                        if (l == null) "" else String.format(java.util.Locale.US, "%.6f,%.6f", l.latitude, l.longitude)
                    }
                } catch (e: Exception) { "" }
            }
            @JavascriptInterface fun locName(lat: String, lng: String): String {
                return try {
                    val gc = android.location.Geocoder(this@WebViewActivity, java.util.Locale.ENGLISH)
                    @Suppress("DEPRECATION")
                    val a = gc.getFromLocation(lat.toDouble(), lng.toDouble(), 1)?.firstOrNull() ?: return ""
                    // English names; province without its "Chang Wat"/"Changwat" prefix
                    val prov = a.adminArea?.removePrefix("Chang Wat ")?.removePrefix("Changwat ")
                    // Joins the sub-locality (or locality) with the province. distinct drops the
                    // province when it equals the first part, so equal names appear once.
                    listOfNotNull(a.subLocality ?: a.locality, prov).distinct().joinToString(", ")
                } catch (e: Exception) { "" }
            }
            // Opens any URL the page passes with ACTION_VIEW. If no app handles it, nothing
            // happens.
            @JavascriptInterface fun openWa(url: String) { runOnUiThread { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {} } }
            @JavascriptInterface fun share(text: String) { runOnUiThread { try { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share protocol")) } catch (e: Exception) {} } }
            // Reads and clears in one step, so each payload reaches the page once. Returns "" when
            // there is none.
            @JavascriptInterface fun consumeImport(): String { val v = pendingImport; pendingImport = null; return v ?: "" }
            // Returns the first clip item coerced to text, or "" when the clipboard is empty or
            // cannot be read.
            @JavascriptInterface fun clip(): String { return try { val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager; cm.primaryClip?.getItemAt(0)?.coerceToText(this@WebViewActivity)?.toString() ?: "" } catch (e: Exception) { "" } }
            // Open a location in the device's map app, falling back to the Google Maps web URL.
            @JavascriptInterface fun openMaps(q: String) { runOnUiThread { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(q)))) } catch (e: Exception) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=" + Uri.encode(q)))) } catch (e2: Exception) {} } } }
            // Schedule a reminder via AlarmManager.
            @JavascriptInterface fun remind(at: Long, title: String, body: String, id: Int): Boolean {
                // Ask for notification permission if needed (Android 13+).
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this@WebViewActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // The permission request does not block. Scheduling goes ahead without waiting
                    // for the user's answer.
                    runOnUiThread { askNotif.launch(Manifest.permission.POST_NOTIFICATIONS) }
                }
                return try {
                    val am = getSystemService(ALARM_SERVICE) as AlarmManager
                    // The request code is the reminder id. With FLAG_UPDATE_CURRENT, calling again
                    // with the same id replaces the earlier alarm and its extras, while different
                    // ids give separate alarms.
                    val pi = PendingIntent.getBroadcast(this@WebViewActivity, id, Intent(this@WebViewActivity, ReminderReceiver::class.java).putExtra("title", title).putExtra("body", body).putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // `at` is wall-clock epoch milliseconds (RTC_WAKEUP). Without exact-alarm
                    // access, the alarm may fire anywhere from `at` to `at` plus 600000 ms (ten
                    // minutes).
                    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                        // No exact-alarm grant: schedule an inexact window and open the
                        // system screen where the user can allow exact alarms.
                        am.setWindow(AlarmManager.RTC_WAKEUP, at, 600_000, pi)
                        runOnUiThread { try { startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+packageName))) } catch (e: Exception) {} }
                    } else {
                        // Fires at exactly `at`, even while the device is idle.
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                    }
                    // true means an alarm was scheduled. It says nothing about whether
                    // notification permission was granted.
                    true
                } catch (e: Exception) { false }
            }
            // Rebuilds the PendingIntent with the same request code and target but no extras.
            // Extras are not part of PendingIntent matching, so this matches the alarm that remind
            // set with the same id.
            @JavascriptInterface fun cancelRemind(id: Int) {
                try { val am = getSystemService(ALARM_SERVICE) as AlarmManager
                      am.cancel(PendingIntent.getBroadcast(this@WebViewActivity, id, Intent(this@WebViewActivity, ReminderReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)) } catch (e: Exception) {}
            }
            // POSTs JSON with HttpURLConnection off the UI thread and posts the result
            // to the page via window.crmResult(id,status,body).
            @JavascriptInterface fun crmPost(url: String, token: String, json: String, reqId: String) {
                // Kept so the background thread can reach the Activity's web field and
                // runOnUiThread.
                val act = this@WebViewActivity
                // Starts a new thread for each call. reqId is the only way the page can tell
                // responses apart.
                Thread {
                    // status stays 0 when the request fails before any response, and resp then
                    // holds the exception's class name and message.
                    var status = 0; var resp = ""; var c: java.net.HttpURLConnection? = null
                    try {
                        c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 20000
                            doOutput = true
                            setRequestProperty("Content-Type", "application/json")
                            if (token.isNotEmpty()) setRequestProperty("x-ixvodex-token", token)
                        }
                        c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                        status = c.responseCode
                        // Non-2xx bodies come from errorStream, which can be null, in which case
                        // resp is "".
                        resp = (if (status in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    } catch (e: Exception) { resp = "${e.javaClass.simpleName}: ${e.message ?: ""}" }
                    finally { c?.disconnect() }
                    // JSONObject.quote produces an escaped, quoted string literal that is also
                    // valid JavaScript. The body is cut to 500 characters, and the
                    // window.crmResult&& guard makes the call do nothing when the page has no
                    // handler.
                    val js = "window.crmResult&&crmResult(${org.json.JSONObject.quote(reqId)},$status,${org.json.JSONObject.quote(resp.take(500))})"
                    // evaluateJavascript is called on the UI thread.
                    act.runOnUiThread { try { act.web.evaluateJavascript(js, null) } catch (e: Exception) {} }
                }.start()
            }

            // Uploads a base64 data-URL image as multipart/form-data off the UI thread and
            // posts the result to the page via window.uploadDocResult(id, status, body).
            @JavascriptInterface fun uploadDoc(url: String, token: String, dataUrl: String, reqId: String) {
                val act = this@WebViewActivity
                Thread {
                    var status = 0; var resp = ""; var c: java.net.HttpURLConnection? = null
                    try {
                        // Decoding happens inside the try, so bad base64 is reported through
                        // uploadDocResult with status 0, just like a network failure.
                        val raw = android.util.Base64.decode(dataUrl.substringAfter(",", dataUrl), android.util.Base64.DEFAULT)
                        // The boundary is "SPB" plus the current milliseconds.
                        val bnd = "SPB" + System.currentTimeMillis()
                        val crlf = "\r\n"
                        // The part is always labelled doc.jpg and image/jpeg, whatever format the
                        // decoded bytes are in.
                        val pre = "--$bnd${crlf}Content-Disposition: form-data; name=\"file\"; filename=\"doc.jpg\"${crlf}Content-Type: image/jpeg${crlf}${crlf}"
                        val post = "$crlf--$bnd--$crlf"
                        c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 20000
                            doOutput = true
                            setRequestProperty("Content-Type", "multipart/form-data; boundary=$bnd")
                            if (token.isNotEmpty()) setRequestProperty("x-ixvodex-token", token)
                        }
                        // The body is the part header, then the raw image bytes, then the closing
                        // boundary, all written in one stream.
                        c.outputStream.use { os -> os.write(pre.toByteArray(Charsets.UTF_8)); os.write(raw); os.write(post.toByteArray(Charsets.UTF_8)) }
                        status = c.responseCode
                        resp = (if (status in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    } catch (e: Exception) { resp = "${e.javaClass.simpleName}: ${e.message ?: ""}" }
                    finally { c?.disconnect() }
                    // Same result convention as crmPost, but it calls uploadDocResult.
                    val js = "window.uploadDocResult&&uploadDocResult(${org.json.JSONObject.quote(reqId)},$status,${org.json.JSONObject.quote(resp.take(500))})"
                    act.runOnUiThread { try { act.web.evaluateJavascript(js, null) } catch (e: Exception) {} }
                }.start()
            }
        }, "Native")

        // tel: links open the dialer, and whatsapp: or wa.me/ links go to an external app.
        // Returning true stops the WebView from loading them itself. Every other URL loads inside
        // the WebView.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                if (url.startsWith("tel:")) { try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url))) } catch (e: Exception) {}; return true }
                if (url.startsWith("whatsapp:") || url.contains("wa.me/")) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}; return true }
                return false
            }
        }

        // The chooser ignores params and always goes to the camera. Any callback still waiting is
        // answered with null first, so only one is ever outstanding. Returning true tells the
        // WebView this class has taken the callback.
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                wv: WebView?, cb: ValueCallback<Array<Uri>>?, params: FileChooserParams?
            ): Boolean {
                fileCb?.onReceiveValue(null)
                fileCb = cb
                // After the permission dialog, askCam either launches the camera or answers the
                // callback with an empty array.
                if (ContextCompat.checkSelfPermission(this@WebViewActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    askCam.launch(Manifest.permission.CAMERA); return true
                }
                return launchCamera()
            }
            // Only the app's own file:// page may use the camera or microphone.
            override fun onPermissionRequest(req: PermissionRequest?) { if (req?.origin?.scheme == "file") req.grant(req.resources) else req?.deny() }
        }

        // Runs before loadUrl, so a launch deep link is ready when the page first calls
        // consumeImport.
        grabImport(intent)
        val ext = File(getExternalFilesDir(null), "current.html")
        // A downloaded current.html takes precedence over the bundled page
        val url = if (ext.exists()) "file://" + ext.absolutePath
                  else "file:///android_asset/index.html"
        // Either page is loaded from a file path, which relies on allowFileAccess for the
        // downloaded file.
        web.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // Asks again only while no fix has been stored.
        if (freshLoc == null) requestFreshLocation()
    }

    override fun onPause() {
        super.onPause()
        // Stops the framework listener while the Activity is paused. The fused calls are one-shot,
        // and this does not touch them.
        try { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locListener) } catch (e: Exception) {}
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reloads only when a new payload was accepted, so the page's startup code can pick it up
        // through consumeImport.
        if (grabImport(intent)) web.reload()
    }

    // System day/night change: let the running web app re-apply its theme.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The guard makes this do nothing when the page does not define applyTheme.
        web.evaluateJavascript("window.applyTheme&&applyTheme()", null)
    }

    private fun grabImport(i: Intent?): Boolean {
        val u = i?.data ?: return false
        // Accept only our own scheme or our own https hosts.
        val ok = u.scheme == "ixvodex" ||
            (u.scheme == "https" && (u.host == "import-one.example" || u.host == "import-two.example"))
        if (!ok) return false
        // Payload comes from the URL fragment, falling back to the "d" query parameter.
        val d = u.fragment ?: u.getQueryParameter("d") ?: return false
        pendingImport = d
        return true
    }

    /**
     * Creates a new target file in cache/caps for each launch and shares it through FileProvider
     * with read and write grants so the camera app can fill it. Returns true when the intent is
     * launched. If the URI or the launch fails, it answers the chooser with null and clears both
     * fields.
     */
    private fun launchCamera(): Boolean {
        return try {
            val dir = File(cacheDir, "caps").apply { mkdirs() }
            val f = File(dir, "cap_${System.nanoTime()}.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            captureUri = uri
            camera.launch(
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            true
        } catch (e: Exception) {
            fileCb?.onReceiveValue(null); fileCb = null; captureUri = null; false
        }
    }

    /**
     * Back never closes the Activity directly. It closes only when the page has no spBack and
     * Native.exit runs, or when the page itself calls Native.exit.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Hand Back to the page: spBack() handles it in-app, otherwise the app exits.
        web.evaluateJavascript("window.spBack ? spBack() : Native.exit()", null)
    }
}
