package com.ixvodex.app

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Every view in the activity's window, depth first. */
fun Activity.views(): List<View> {
    val out = ArrayList<View>()
    fun walk(v: View) { out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(window.decorView)
    return out
}

/** The text view that shows text, as a user reads it on the screen. */
fun Activity.textView(text: String): TextView =
    views().filterIsInstance<TextView>().first { it.text.toString().contains(text) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A real JPEG in the given file, as the camera would leave it. */
fun writeJpeg(f: File) {
    f.parentFile!!.mkdirs()
    f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
}
