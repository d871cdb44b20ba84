/*
 * Builds a scrollable checklist of photo frames for one rental and sends each tap to
 * CameraActivity with the rental id, phase and shot index. The activity loads the rental once in
 * onCreate and then rebuilds the whole view tree in render, both at creation and on every resume,
 * so photos taken in the camera show up on return. The check-in phase is shown until all its
 * frames have photos, after which the same layout drives the return phase. When the shown phase is
 * complete, a button leads to the report or the comparison screen.
 */
package com.ixvodex.app

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class ChecklistActivity : AppCompatActivity() {
    /**
     * Assigned only in onCreate, and only when both the intent extra and the stored rental exist.
     */
    private lateinit var rental: Rental

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id or an unknown rental closes the screen before rental is assigned, so
        // nothing else may read it on that path.
        val id = intent.getStringExtra("rental") ?: return finish()
        rental = Store.get(this, id) ?: return finish()
        render()
    }

    /**
     * The isInitialized check keeps render from touching rental when onCreate ended early;
     * otherwise each resume redraws from the current stored state.
     */
    override fun onResume() { super.onResume(); if (::rental.isInitialized) render() }

    /**
     * Builds a fresh view tree on each call and replaces the content view at the end, so no views
     * are reused between calls.
     */
    private fun render() {
        val vehicle = rental.vehicle
        val blocks = Shots.blocksFor(vehicle)
        val frames = Shots.framesFor(vehicle)
        val total = frames.size
        // The return check only starts once every check-in frame has a photo.
        val returning = rental.checkIn.countDone(total) == total
        val phase = if (returning) rental.ret else rental.checkIn
        val tag = if (returning) "Return check" else "Check-in"
        val done = phase.countDone(total)

        val v = Ui.column(this)
        v.addView(Ui.text(this, "← ${rental.title}", 13f, Ui.MUT).also { it.setOnClickListener { finish() } })
        v.addView(Ui.vspace(this, 8))
        val h = Ui.row(this)
        h.addView(Ui.text(this, tag, 21f, Ui.INK, true).also { it.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        h.addView(Ui.chip(this, "$done/$total"))
        v.addView(h)
        v.addView(Ui.vspace(this, 10))
        v.addView(Ui.progress(this, done.toFloat() / total))
        v.addView(Ui.vspace(this, 16))

        // Running shot index across blocks, e.g. blocks of 3 and 2 frames give indices 0–2, then
        // 3–4.
        var flat = 0
        for (block in blocks) {
            val filled = block.frames.indices.count { phase.hasShot(flat + it) }
            // The filled count is only shown for blocks with more than one frame, and the header
            // turns to the OK colour once every frame in the block has a photo.
            v.addView(Ui.text(this, "${block.icon}  ${block.title}" + (if (block.frames.size > 1) "   ·  $filled/${block.frames.size}" else ""), 14f, if (filled == block.frames.size) Ui.OK else Ui.ACCENT, true))
            v.addView(Ui.vspace(this, 6))
            var row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for ((j, f) in block.frames.withIndex()) {
                // A fresh val per frame, so each click listener keeps its own index rather than
                // the final loop value.
                val idx = flat + j
                val has = phase.hasShot(idx)
                val cell = Ui.text(this, (if (has) "✓ " else "📷 ") + f.label, 12.5f, if (has) Ui.OK else Ui.INK, !has)
                cell.background = Ui.card(this, if (has) Ui.OK_BORDER else Ui.BORDER)
                cell.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12))
                cell.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { setMargins(Ui.dp(this@ChecklistActivity, 2), 0, Ui.dp(this@ChecklistActivity, 2), 0) }
                cell.setOnClickListener {
                    startActivity(Intent(this, CameraActivity::class.java)
                        .putExtra("rental", rental.id)
                        .putExtra("phase", if (returning) "return" else "checkin")
                        .putExtra("shot", idx))
                }
                row.addView(cell)
                // Two cells per row; the last frame of a block closes its row.
                if (row.childCount == 2 || j == block.frames.size - 1) {
                    // A block with 3 frames gives rows [0,1] and [2]; the lone cell has weight 1,
                    // so it spans the full width.
                    v.addView(row)
                    v.addView(Ui.vspace(this, 4))
                    row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                }
            }
            v.addView(Ui.vspace(this, 10))
            // Advances the offset only after the block, so the next block's indices start where
            // this one ended.
            flat += block.frames.size
        }

        val n = phase.extraCount()
        v.addView(Ui.text(this, "➕  Extra damage" + (if (n > 0) "   ·  $n photo(s)" else ""), 14f, if (n > 0) Ui.OK else Ui.ACCENT, true))
        v.addView(Ui.vspace(this, 6))
        val extra = Ui.text(this, "📷 Add damage photo (scratches, cracks — as many as you need)", 12.5f, Ui.INK, true)
        extra.background = Ui.card(this)
        extra.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12))
        // Shot -1 marks an extra damage photo rather than a numbered frame.
        extra.setOnClickListener {
            startActivity(Intent(this, CameraActivity::class.java)
                .putExtra("rental", rental.id)
                .putExtra("phase", if (returning) "return" else "checkin")
                .putExtra("shot", -1))
        }
        v.addView(extra)

        v.addView(Ui.vspace(this, 14))
        // Only a complete phase offers a next step: the comparison after the return, the check-in
        // report otherwise.
        if (done == total) {
            v.addView(Ui.button(this, if (returning) "View comparison →" else "View sealed report →") {
                if (returning) startActivity(Intent(this, CompareActivity::class.java).putExtra("rental", rental.id))
                else startActivity(Intent(this, ReportActivity::class.java).putExtra("rental", rental.id).putExtra("phase", "checkin"))
            })
        } else {
            v.addView(Ui.text(this, "Tap a frame — the guide shows exactly what to include.", 12f, Ui.MUT))
        }
        // During the return phase the check-in report stays reachable, since the check-in is
        // already complete.
        if (returning) {
            v.addView(Ui.vspace(this, 8))
            v.addView(Ui.button(this, "Check-in report", Ui.CARD, Ui.INK) {
                startActivity(Intent(this, ReportActivity::class.java).putExtra("rental", rental.id).putExtra("phase", "checkin"))
            })
        }
        setContentView(Ui.scroll(this, v))
    }
}
