/*
 * Writes photo files for a jetski rental, opens ChecklistActivity, taps one of its report buttons,
 * then launches whichever activity it started with that same intent. Photos are counted as
 * ImageViews that hold a drawable.
 */
package com.ixvodex.app

import android.content.Intent
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val rental = Store.newRental(app, Vehicle.JETSKI, "Sea-Doo")
    private val frames = Shots.framesFor(Vehicle.JETSKI).size

    /** Opens the checklist, taps one of its report buttons and starts the screen it asks for. */
    private fun tap(label: String): android.app.Activity {
        // The checklist is built after the files are written, so its buttons reflect them.
        val list = Robolectric.buildActivity(ChecklistActivity::class.java,
            Intent(app, ChecklistActivity::class.java).putExtra("rental", rental.id)).setup().get()
        list.textView(label).performClick()
        val next = shadowOf(list).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<android.app.Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /**
     * Blank tiles have only a background colour and no drawable, so they are not counted.
     */
    private fun photos(a: android.app.Activity) = a.views().filterIsInstance<ImageView>().count { it.drawable != null }

    @Test
    fun completeCheckInOpensItsReportWithEveryFrame() {
        for (i in 0 until frames) writeJpeg(rental.checkIn.photoFile(i))
        writeJpeg(rental.checkIn.extraFile(1))
        val report = tap("Check-in report")
        assertTrue(report is ReportActivity)
        // Every frame plus the one extra.
        assertEquals(frames + 1, photos(report))
        // textView throws if no view shows the eighth frame's label.
        report.textView("8. Hour meter")
    }

    @Test
    fun completeReturnOpensTheComparison() {
        for (i in 0 until frames) { writeJpeg(rental.checkIn.photoFile(i)); writeJpeg(rental.ret.photoFile(i)) }
        writeJpeg(rental.ret.extraFile(1))
        val compare = tap("View comparison")
        assertTrue(compare is CompareActivity)
        // Every frame from both phases plus the one return extra.
        assertEquals(2 * frames + 1, photos(compare))
    }

    @Test
    fun unknownRentalClosesBothScreens() {
        for (cls in listOf(ReportActivity::class.java, CompareActivity::class.java)) {
            // "r0" is not the id of the rental made here, so both screens must finish during
            // setup.
            val a = Robolectric.buildActivity(cls, Intent(app, cls).putExtra("rental", "r0").putExtra("phase", "checkin")).setup().get()
            assertTrue(a.isFinishing)
        }
    }
}
