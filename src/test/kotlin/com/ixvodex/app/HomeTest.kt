/*
 * Drives MainActivity as a user would. Typing a title and tapping Car must create a CAR rental and
 * start ChecklistActivity with its id, and the rebuilt list must open that same id. Tapping a
 * vehicle with an empty title must only show a toast.
 */
package com.ixvodex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun createsARentalAndOpensItFromTheList() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The title field is the only EditText on the screen.
        home.get().views().filterIsInstance<android.widget.EditText>().single().setText("Fiat 500")
        home.get().textView("Car").performClick()
        val started = shadowOf(home.get()).nextStartedActivity
        assertEquals(ChecklistActivity::class.java.name, started.component!!.className)
        val rental = Store.get(home.get(), started.getStringExtra("rental")!!)!!
        assertEquals(Vehicle.CAR, rental.vehicle)
        assertEquals("Fiat 500", rental.title)

        // Pausing and resuming runs onResume, which rebuilds the list so that it includes the new
        // rental.
        home.pause().resume()
        // The field was cleared after creating, so the first TextView containing the title is the
        // list item and not the EditText.
        home.get().textView("Fiat 500").performClick()
        assertEquals(rental.id, shadowOf(home.get()).nextStartedActivity.getStringExtra("rental"))
    }

    @Test
    fun emptyTitleCreatesNothing() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Matches the button by substring, because its text also starts with the vehicle's emoji.
        home.textView("Scooter").performClick()
        assertTrue(Store.rentals(home).isEmpty())
        assertEquals(null, shadowOf(home).nextStartedActivity)
        assertEquals("Enter a title first", ShadowToast.getTextOfLatestToast())
    }
}
