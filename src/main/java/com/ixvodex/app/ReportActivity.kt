/*
 * Shows one phase of a rental as a scrolling page. The rental comes from the "rental" extra and
 * the screen closes when it is unknown. A "phase" extra of "return" selects the return photos; any
 * other value selects check-in. Each frame of the vehicle is listed, numbered from 1, with its
 * photo or a blank tile, followed by the extra damage photos 1 to n.
 */
package com.ixvodex.app

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/** The photos of one phase, frame by frame in flat order, then its extra damage photos. */
class ReportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is looked up as "", and a null result from Store.get closes the screen
        // before any layout is built.
        val rental = Store.get(this, intent.getStringExtra("rental") ?: "") ?: return finish()
        val returning = intent.getStringExtra("phase") == "return"
        val phase = if (returning) rental.ret else rental.checkIn
        val v = Ui.column(this)
        v.addView(Ui.text(this, "← ${rental.title}", 13f, Ui.MUT).also { it.setOnClickListener { finish() } })
        v.addView(Ui.vspace(this, 8))
        v.addView(Ui.text(this, if (returning) "Return report" else "Check-in report", 20f, Ui.INK, true))
        v.addView(Ui.text(this, "${rental.vehicle.emoji}  ${rental.title} · ${rental.vehicle.label}", 13f, Ui.MUT))
        v.addView(Ui.vspace(this, 12))
        // The zero-based index i is the flat index used in the photo's file name; only the label
        // shows i + 1.
        for ((i, fr) in Shots.framesFor(rental.vehicle).withIndex()) {
            v.addView(Ui.text(this, "${i + 1}. ${fr.label}", 14f, Ui.ACCENT, true))
            v.addView(Ui.vspace(this, 5))
            v.addView(photo(if (phase.hasShot(i)) phase.photoFile(i).absolutePath else null))
            v.addView(Ui.vspace(this, 14))
        }
        // extraCount stops at the first missing number, so extras after a gap are not shown.
        val n = phase.extraCount()
        if (n > 0) v.addView(Ui.text(this, "Extra damage · $n photo(s)", 14f, Ui.ACCENT, true))
        // When n is 0 the range 1..0 is empty and no extra rows are added.
        for (k in 1..n) {
            v.addView(Ui.vspace(this, 5))
            v.addView(photo(phase.extraFile(k).absolutePath))
        }
        setContentView(Ui.scroll(this, v))
    }

    /** A blank tile stands where a frame has no photo. */
    private fun photo(path: String?) = ImageView(this).apply {
        if (path != null) setImageBitmap(BitmapFactory.decodeFile(path)) else setBackgroundColor(Ui.CARD)
        scaleType = ImageView.ScaleType.CENTER_CROP
        // Every tile is 180 dp tall at full width, and CENTER_CROP fills it by cropping whatever
        // overflows.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@ReportActivity, 180))
    }
}
