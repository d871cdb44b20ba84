/*
 * Runs one guided photo capture for a rental. onCreate resolves the rental, the check-in or return
 * phase and a shot index, then gets permission before start builds the screen. start lays a
 * framing overlay over a live back-camera preview and binds preview and still capture to this
 * activity. A capture tap writes a raw JPEG to the cache, and burnAndSave turns it upright, stamps
 * it, writes it to the phase's file and closes the screen. lastLocation is state shared between
 * the location listener and the stamp.
 */
package com.ixvodex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Live CameraX capture with a must-be-in-frame overlay. Every saved photo has
 *  timestamp + GPS burned straight into the pixels. */
class CameraActivity : AppCompatActivity() {

    private lateinit var rental: Rental
    /**
     * Any phase extra other than "return" selects checkIn, including when the extra is absent.
     */
    private lateinit var phase: Phase
    private var shotIdx: Int = 0      // -1 => extra damage shot
    /**
     * Stays null until the camera provider callback in start runs, so capture() ignores taps made
     * before the camera is bound.
     */
    private var imageCapture: ImageCapture? = null
    private var lastLocation: Location? = null
    /**
     * Overwrites lastLocation with each delivered fix; burnAndSave reads whatever value is present
     * when it runs.
     */
    private val locListener = LocationListener { lastLocation = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The elvis with finish() returns from onCreate, so nothing is set up when the id or the
        // stored rental is missing.
        val id = intent.getStringExtra("rental") ?: return finish()
        rental = Store.get(this, id) ?: return finish()
        phase = if (intent.getStringExtra("phase") == "return") rental.ret else rental.checkIn
        // Defaults to 0, the first listed shot, when the caller passes no index.
        shotIdx = intent.getIntExtra("shot", 0)

        val need = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Only permissions not yet granted are requested; when both are already held the camera
        // starts at once.
        val missing = need.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // The result handler finds the camera's answer by name, since CAMERA may not be among those
        // requested; location is optional.
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 7)
        else start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val cam = permissions.indexOf(Manifest.permission.CAMERA)
        // An empty result array, as when the request is cancelled, is treated like a denial.
        if (grantResults.isNotEmpty() && (cam < 0 || grantResults[cam] == PackageManager.PERMISSION_GRANTED)) start()
        else { Toast.makeText(this, "Camera permission needed", Toast.LENGTH_LONG).show(); finish() }
    }

    private fun start() {
        // Starting location first gives the listener the whole time the overlay is shown to
        // deliver a fix.
        grabLocation()

        val root = FrameLayout(this)
        val previewView = PreviewView(this)
        root.addView(previewView, MATCH_PARENT, MATCH_PARENT)

        // ---- top label: which shot
        val topLabel = Ui.text(this, if (shotIdx >= 0) "Shot ${shotIdx + 1}/${Shots.framesFor(rental.vehicle).size} · ${Shots.framesFor(rental.vehicle)[shotIdx].label}"
                               else "Extra damage #${phase.extraCount() + 1}", 14f, Color.WHITE, true)
        // For index 2 on a vehicle with 8 frames the label reads "Shot 3/8 · " plus that frame's
        // label; a negative index shows the next extra number instead.
        topLabel.setBackgroundColor(0x99000000.toInt()); topLabel.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8))
        val topLp = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); topLp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; topLp.topMargin = Ui.dp(this,24)
        root.addView(topLabel, topLp)

        // ---- bottom capture button
        val cap = Ui.button(this, "📷  CAPTURE") { capture() }
        val capLp = FrameLayout.LayoutParams(Ui.dp(this,200), WRAP_CONTENT)
        capLp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; capLp.bottomMargin = Ui.dp(this,36)
        root.addView(cap, capLp)

        // ---- overlay with diagram + must-include
        val frame = if (shotIdx >= 0) Shots.framesFor(rental.vehicle)[shotIdx]
                    else Frame("Extra damage #${phase.extraCount()+1}", "close-up of the scratch/crack + a step-back shot so location is clear", Zone(.5f,.5f,.30f, Side.SIDE))
        // Extra shots get a Frame built on the spot, so the overlay and diagram work the same way
        // as for a listed shot.
        val overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xE6101320.toInt())
            setPadding(Ui.dp(this@CameraActivity,18),Ui.dp(this@CameraActivity,18),Ui.dp(this@CameraActivity,18),Ui.dp(this@CameraActivity,18))
        }
        val diag = DiagramView(this).apply { setVehicle(rental.vehicle); setZone(frame.zone) }
        diag.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@CameraActivity,220))
        overlay.addView(Ui.text(this, frame.label, 20f, Ui.ACCENT, true))
        overlay.addView(diag)
        overlay.addView(Ui.text(this, "Must be in frame:", 12f, Ui.MUT, true))
        overlay.addView(Ui.text(this, frame.mustInclude, 15f, Ui.INK))
        overlay.addView(Ui.vspace(this, 12))
        // Dismissing only removes the overlay; the camera binding below proceeds whether or not it
        // has been dismissed.
        overlay.addView(Ui.button(this, "Got it — open camera") { root.removeView(overlay) })
        val ovLp = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); ovLp.gravity = Gravity.CENTER
        ovLp.leftMargin = Ui.dp(this,16); ovLp.rightMargin = Ui.dp(this,16)
        root.addView(overlay, ovLp)

        setContentView(root)

        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider future has completed, so get()
        // does not wait there.
        providerFuture.addListener({
            val provider = providerFuture.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // Setting the display rotation lets the saved file carry an orientation tag, which
            // burnAndSave applies to the pixels.
            imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetRotation(windowManager.defaultDisplay.rotation).build()
            // Unbinding first leaves only this preview and capture pair bound to the back camera.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
        }, ContextCompat.getMainExecutor(this))
    }

    @SuppressLint("MissingPermission")
    private fun grabLocation() {
        try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // Seeds the stamp from the last cached GPS fix, falling back to the network provider,
            // before any fresh update arrives.
            lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // Keeps lastLocation fresh every second regardless of distance moved, so the stamp
            // uses the newest fix at save time, until the screen is destroyed.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locListener)
        } catch (_: Exception) { /* location is optional */ }
    }

    /**
     * Stops the GPS updates registered in grabLocation so the listener no longer fires after the
     * screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locListener)
    }

    private fun capture() {
        val ic = imageCapture ?: return
        // The same cache file is reused for every capture; it is deleted only after a successful
        // save.
        val tmp = File(cacheDir, "raw.jpg")
        ic.takePicture(ImageCapture.OutputFileOptions.Builder(tmp).build(), ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // Callbacks arrive on the main executor, so burnAndSave, its Toasts and finish()
                // all run on the main thread.
                override fun onImageSaved(res: ImageCapture.OutputFileResults) { burnAndSave(tmp) }
                override fun onError(e: ImageCaptureException) {
                    Toast.makeText(this@CameraActivity, "Capture failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            })
    }

    /** Bake auto-timestamp + GPS into the pixels, then file it as the shot/extra. */
    private fun burnAndSave(raw: File) {
        try {
            // A null decode result makes the width access below throw, which lands in the catch
            // and reports a failed save.
            val src = BitmapFactory.decodeFile(raw.absolutePath)
            val exif = ExifInterface(raw.absolutePath)
            // Only the three rotation tags are handled; any other orientation value leaves the
            // pixels as decoded.
            val rot = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            val upright = if (rot != 0f) {
                val m = Matrix().apply { postRotate(rot) }
                // Rotating a 4000x3000 image by 90 degrees yields a 3000x4000 bitmap, so the band
                // lands along the visual bottom.
                Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            } else src
            // Canvas requires a mutable bitmap, so drawing happens on a mutable ARGB_8888 copy.
            val bmp = upright.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bmp)

            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
            // For example, latitude 12.3456789 prints as 12.34568 and accuracy 7.6 prints as ±8m.
            val gps = lastLocation?.let { "GPS %.5f, %.5f (±%.0fm)".format(it.latitude, it.longitude, it.accuracy) } ?: "GPS unavailable"
            // Extras are titled with extraCount()+1, the same number the overlay and the target
            // file use, while the count stays unchanged.
            val title = if (shotIdx >= 0) Shots.framesFor(rental.vehicle)[shotIdx].label else "Extra damage #${phase.extraCount()+1}"

            val lines = listOf("IXVODEX · $title", ts, gps)
            // Sizes scale with width: at 4000 px, pad is 60, textSize 112 and the band height boxH
            // is 120 + 3 × 151.2 = 573.6 px.
            val pad = bmp.width * 0.015f
            val textSize = bmp.width * 0.028f
            val bg = Paint().apply { color = 0xAA000000.toInt() }
            val tp = Paint().apply { color = Color.WHITE; this.textSize = textSize; typeface = Typeface.MONOSPACE; isAntiAlias = true }
            val boxH = pad * 2 + lines.size * textSize * 1.35f
            canvas.drawRect(0f, bmp.height - boxH, bmp.width.toFloat(), bmp.height.toFloat(), bg)
            // Baselines sit 1.2 text sizes apart, raised by 0.2 of a size; at 4000 px wide the
            // lines land 401.6, 267.2 and 132.8 px above the bottom.
            lines.forEachIndexed { i, l -> canvas.drawText(l, pad, bmp.height - boxH + pad + 1.2f * textSize * (i + 1) - textSize * .2f, tp) }

            val out = if (shotIdx >= 0) phase.photoFile(shotIdx) else phase.extraFile(phase.extraCount() + 1)
            // use closes the stream even if compression throws, and that error reaches the catch
            // below.
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            // The raw file is removed and the screen finished only after the stamped JPEG is
            // written; on failure the screen stays open for another capture.
            raw.delete()
            Toast.makeText(this, "✓ saved", Toast.LENGTH_SHORT).show()
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Save failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
