/*
 * Creates, lists and finds rental folders under the app's files directory, wrapping each one in a
 * Rental; base recreates the folder on every call.
 */
package com.ixvodex.app

import android.content.Context
import java.io.File

/** All rentals live under filesDir/rentals/<id>/. */
object Store {
    private fun base(ctx: Context) = File(ctx.filesDir, "rentals").apply { mkdirs() }

    fun rentals(ctx: Context): List<Rental> =
        base(ctx).listFiles()?.filter { it.isDirectory }?.map { Rental(it) }
            ?.sortedByDescending { it.created } ?: emptyList()

    fun newRental(ctx: Context, vehicle: Vehicle, title: String): Rental {
        val dir = File(base(ctx), "r" + System.currentTimeMillis())
        dir.mkdirs()
        return Rental(dir).also {
            it.vehicle = vehicle
            it.title = title
            it.created = System.currentTimeMillis()
        }
    }

    /**
     * Matches the folder name exactly, and returns null when nothing matches or listing fails.
     */
    fun get(ctx: Context, id: String): Rental? =
        base(ctx).listFiles()?.firstOrNull { it.name == id }?.let { Rental(it) }
}
