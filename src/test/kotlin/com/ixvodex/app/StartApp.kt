package com.ixvodex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start under Robolectric, its host here: each launcher activity that the manifest
 * names is started and its screen saved as target/screens/<Activity>.png. Not one of the tests:
 * run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        for (info in app.packageManager.queryIntentActivities(launcher, 0)) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.activityInfo.name) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, Intent(launcher).setClassName(app, cls.name)).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("Started ${cls.simpleName}: " + save(activity, cls.simpleName))
        }
    }

    companion object {
        /** Draws the activity's window into target/screens/<name>.png. */
        fun save(activity: Activity, name: String): File {
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return out.absoluteFile
        }
    }
}
