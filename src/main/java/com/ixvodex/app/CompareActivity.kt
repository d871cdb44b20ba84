/*
 * Shows the check-in and return photos of one rental side by side, frame by frame, and then the
 * extra damage photos of each phase. The rental id comes from the intent, and the screen closes
 * when no matching rental is stored. Frame indices follow the order of Shots.framesFor, the same
 * order the checklist uses when it numbers shots.
 */
package com.ixvodex.app

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class CompareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is passed as an empty id, so it ends in the same finish() path as an
        // unknown rental.
        val rental = Store.get(this, intent.getStringExtra("rental") ?: "") ?: return finish()
        val vehicle = rental.vehicle
        val v = Ui.column(this)
        v.addView(Ui.text(this, "← ${rental.title}", 13f, Ui.MUT).also { it.setOnClickListener { finish() } })
        v.addView(Ui.vspace(this, 8))
        v.addView(Ui.text(this, "Check-in  vs  Return", 20f, Ui.INK, true))
        v.addView(Ui.text(this, "Same angle, both dates — point at the scratch and settle it in 20 seconds.", 12f, Ui.MUT))
        v.addView(Ui.vspace(this, 12))
        for ((i, fr) in Shots.framesFor(vehicle).withIndex()) {
            val hasIn = rental.checkIn.hasShot(i)
            val hasRet = rental.ret.hasShot(i)
            // Frames with no photo in either phase are left out entirely.
            if (!hasIn && !hasRet) continue
            v.addView(Ui.text(this, fr.label, 14f, Ui.ACCENT, true))
            v.addView(Ui.vspace(this, 5))
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Check-in photo on the left, return photo on the right; a blank tile where one is missing.
            for ((has, ph) in listOf(hasIn to rental.checkIn, hasRet to rental.ret)) {
                val iv = ImageView(this)
                if (has) iv.setImageBitmap(BitmapFactory.decodeFile(ph.photoFile(i).absolutePath)) else iv.setBackgroundColor(Ui.CARD)
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                // Width 0 with weight 1 gives both tiles an equal half of the row.
                iv.layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this, 140), 1f).apply { setMargins(Ui.dp(this@CompareActivity, 2), 0, Ui.dp(this@CompareActivity, 2), 0) }
                row.addView(iv)
            }
            v.addView(row); v.addView(Ui.vspace(this, 14))
        }
        // A phase with no extra photos gets no heading at all.
        for ((title, ph) in listOf("Extra damage · check-in" to rental.checkIn, "Extra damage · return" to rental.ret)) {
            val n = ph.extraCount()
            if (n == 0) continue
            v.addView(Ui.text(this, title, 14f, Ui.ACCENT, true))
            v.addView(Ui.vspace(this, 5))
            var row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Extra photos are numbered from 1 up to the count, unlike frame indices, which start
            // at 0.
            for (k in 1..n) {
                val iv = ImageView(this)
                iv.setImageBitmap(BitmapFactory.decodeFile(ph.extraFile(k).absolutePath))
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                iv.layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this, 120), 1f).apply { setMargins(Ui.dp(this@CompareActivity, 2), 0, Ui.dp(this@CompareActivity, 2), 0) }
                row.addView(iv)
                // Rows hold three tiles; e.g. 5 photos give a row of 3 and then a row of 2, whose
                // tiles each take half the width.
                if (row.childCount == 3) { v.addView(row); row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL } }
            }
            // Flushes a partly filled last row, which the loop only adds when it reaches three
            // tiles.
            if (row.childCount > 0) v.addView(row)
            v.addView(Ui.vspace(this, 12))
        }
        setContentView(Ui.scroll(this, v))
    }
}
