/*
 * Robolectric tests for CameraActivity on the check-in phase of a scooter rental created fresh for
 * each test. open builds the activity with its extras and grants permissions. capture then
 * dismisses the intro and taps CAPTURE. The tests cover where a frame shot or an extra is written,
 * that the shot is stamped, how each permission result is handled, and that GPS updates stop on
 * destroy.
 */
package com.ixvodex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()
    private val rental = Store.newRental(app, Vehicle.SCOOTER, "PCX")

    /**
     * also runs before setup(), so the permissions are granted before onCreate checks them.
     */
    private fun open(shot: Int, vararg granted: String) = Robolectric.buildActivity(CameraActivity::class.java,
        Intent(app, CameraActivity::class.java).putExtra("rental", rental.id).putExtra("phase", "checkin").putExtra("shot", shot)
    ).also { shadowOf(app).grantPermissions(*granted) }.setup().get()

    /**
     * Idles the main looper around the taps so that queued work settles before and after CAPTURE
     * is pressed.
     */
    private fun capture(shot: Int): CameraActivity {
        val cam = open(shot, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        idle()
        cam.textView("Got it").performClick()
        cam.textView("CAPTURE").performClick()
        idle()
        return cam
    }

    @Test
    fun frameShotLandsAtItsFlatIndexStamped() {
        val cam = capture(3)
        assertTrue(cam.isFinishing)
        val shot = BitmapFactory.decodeFile(rental.checkIn.photoFile(3).absolutePath)
        // The stamp's dark box covers the bottom of the frame; the top keeps the camera's grey.
        val top = shot.getPixel(5, 5) and 0xFF
        val bottom = shot.getPixel(5, shot.height - 5) and 0xFF
        assertTrue("top $top, bottom $bottom", bottom < top / 2)
        // Only index 3 was written, so counting over all of the scooter's frames gives 1.
        assertEquals(1, rental.checkIn.countDone(Shots.framesFor(Vehicle.SCOOTER).size))
    }

    @Test
    fun extraDamageTakesTheNextNumber() {
        // A shot of -1 takes the extra-damage path, so two captures must give extra_1 and extra_2.
        capture(-1)
        capture(-1)
        assertEquals(2, rental.checkIn.extraCount())
        assertTrue(rental.checkIn.extraFile(2).length() > 0)
    }

    @Test
    fun deniedLocationStillOpensTheCameraButDeniedCameraCloses() {
        val cam = open(0, Manifest.permission.CAMERA)
        // Only location is denied, with request code 7. The activity must stay open, and textView
        // throws if the CAPTURE button is missing.
        cam.onRequestPermissionsResult(7, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(cam.isFinishing)
        cam.textView("CAPTURE")

        // Nothing is granted here. Denying the camera closes the screen even though location is
        // granted.
        val noCam = open(0)
        noCam.onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertTrue(noCam.isFinishing)
    }

    @Test
    fun locationUpdatesStopWhenTheCameraCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // This intent has no "phase" extra.
        val c = Robolectric.buildActivity(CameraActivity::class.java,
            Intent(app, CameraActivity::class.java).putExtra("rental", rental.id).putExtra("shot", 0)).setup()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Exactly one GPS listener is registered while the screen runs.
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        // Drives the full teardown so that whatever removes the listener on pause, stop or destroy
        // has run.
        c.pause().stop().destroy()
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
