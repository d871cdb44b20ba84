/*
 * Checks that rentals and their phases persist in files. A rental read back through Store has the
 * vehicle, title and created time it was made with, the list is ordered newest first, and an
 * unknown id gives null. Shot and extra counts come from the files on disk.
 */
package com.ixvodex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RentalTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun rentalsComeBackFromTheirFoldersNewestFirst() {
        val a = Store.newRental(ctx, Vehicle.SCOOTER, "Honda PCX · Ann")
        // The 5 ms pause gives the two rentals different created times, so their order is fixed.
        Thread.sleep(5)
        val b = Store.newRental(ctx, Vehicle.JETSKI, "Sea-Doo")
        val back = Store.get(ctx, a.id)!!
        assertEquals(Vehicle.SCOOTER, back.vehicle)
        assertEquals("Honda PCX · Ann", back.title)
        assertEquals(a.created, back.created)
        // b was created later, so it is listed first.
        assertEquals(listOf(b.id, a.id), Store.rentals(ctx).map { it.id })
        assertNull(Store.get(ctx, "nope"))
    }

    @Test
    fun phaseCountsShotsAndExtrasWrittenToItsFiles() {
        val r = Store.newRental(ctx, Vehicle.CAR, "Yaris")
        // Index 20 lies outside countDone(18), which checks indices 0 to 17, so only shots 0 and 4
        // count.
        writeJpeg(r.checkIn.photoFile(0)); writeJpeg(r.checkIn.photoFile(4)); writeJpeg(r.checkIn.photoFile(20))
        writeJpeg(r.checkIn.extraFile(1)); writeJpeg(r.checkIn.extraFile(2))
        // Reading the rental again through Store shows that the counts come from the files and not
        // from the objects that wrote them.
        val again = Store.get(ctx, r.id)!!
        assertEquals(2, again.checkIn.countDone(18))
        assertEquals(2, again.checkIn.extraCount())
        // The return phase has its own folder, so check-in files do not count there.
        assertEquals(0, again.ret.countDone(18))
        assertEquals(0, again.ret.extraCount())
    }
}
