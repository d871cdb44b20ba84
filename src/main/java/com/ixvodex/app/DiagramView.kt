/*
 * Draws a vehicle picture scaled to fit the view, centred, and marks the current zone on it with a
 * translucent filled circle and an outline ring. setVehicle and setZone each store their value,
 * decode the picture again and invalidate. onDraw then reads the shared picture and zone fields. A
 * zone's centre is given as fractions of the drawn picture's width and height, and its radius as a
 * fraction of the width.
 */
package com.ixvodex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Draws the vehicle's picture for the zone's side and marks the zone's circle on it. */
class DiagramView(context: Context) : View(context) {
    private var vehicle = Vehicle.CAR
    private var zone: Zone? = null
    private var picture: Bitmap? = null
    /**
     * An alpha of 70 out of 255 keeps the fill translucent, so the vehicle stays visible under the
     * marked zone.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.ACCENT; alpha = 70 }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.ACCENT; style = Paint.Style.STROKE; strokeWidth = Ui.dp(context, 3).toFloat()
    }

    fun setVehicle(v: Vehicle) { vehicle = v; load() }
    fun setZone(z: Zone) { zone = z; load() }

    private fun load() {
        // With no zone set, the side falls back to SIDE. The bitmap is decoded again on every
        // call, even when the chosen resource is the same.
        picture = BitmapFactory.decodeResource(resources, drawableFor(vehicle, zone?.side ?: Side.SIDE))
        invalidate()
    }

    /**
     * CAR shares one picture for FRONT and REAR and uses its side picture for every other side.
     * JETSKI has only a side picture. SCOOTER and BIGBIKE share four pictures, with TOP mapped to
     * the helmet picture. The inner when has no else, so it compiles only while it names every
     * Side.
     */
    private fun drawableFor(v: Vehicle, side: Side): Int = when (v) {
        Vehicle.CAR -> if (side == Side.FRONT || side == Side.REAR) R.drawable.veh_car_front else R.drawable.veh_car_side
        Vehicle.JETSKI -> R.drawable.veh_jetski_side
        Vehicle.SCOOTER, Vehicle.BIGBIKE -> when (side) {
            Side.FRONT -> R.drawable.veh_scooter_front
            Side.REAR -> R.drawable.veh_scooter_rear
            Side.TOP -> R.drawable.veh_helmet_top
            Side.SIDE -> R.drawable.veh_scooter_side
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pic = picture ?: return
        // Fit the picture inside the view, centred, keeping its aspect ratio.
        val scale = minOf(width.toFloat() / pic.width, height.toFloat() / pic.height)
        val w = pic.width * scale; val h = pic.height * scale
        // Example: a 400×300 view and a 200×200 picture give scale min(2, 1.5) = 1.5, so w = h =
        // 300 and the box is (50, 0, 350, 300).
        val box = RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        canvas.drawBitmap(pic, null, box, null)
        // With no zone, only the picture is drawn.
        val z = zone ?: return
        // With the box above, a zone of cx 0.5, cy 0.5 and r 0.1 is drawn at (200, 150) with
        // radius 30.
        val cx = box.left + z.cx * w; val cy = box.top + z.cy * h; val r = z.r * w
        canvas.drawCircle(cx, cy, r, fill)
        // The ring is drawn after the fill so that the outline sits on top of it.
        canvas.drawCircle(cx, cy, r, ring)
    }
}
