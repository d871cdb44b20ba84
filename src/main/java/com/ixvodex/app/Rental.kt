package com.ixvodex.app

import java.io.File
import java.util.Properties

/** One rental, kept in its own folder; id is the folder's name. */
class Rental(val dir: File) {
    private val meta = File(dir, "rental.properties")
    private val props = Properties().apply { if (meta.exists()) meta.inputStream().use { load(it) } }

    val id: String get() = dir.name
    val checkIn = Phase(File(dir, "checkin"))
    val ret = Phase(File(dir, "return"))

    var vehicle: Vehicle
        get() = props.getProperty("vehicle")?.let { Vehicle.valueOf(it) } ?: Vehicle.CAR
        set(v) = put("vehicle", v.name)
    var title: String
        get() = props.getProperty("title", "")
        set(v) = put("title", v)
    var created: Long
        get() = props.getProperty("created")?.toLong() ?: 0L
        set(v) = put("created", v.toString())

    private fun put(key: String, value: String) {
        props.setProperty(key, value)
        meta.outputStream().use { props.store(it, null) }
    }
}

/** The photos of one phase: frame shots by flat index, extra damage photos numbered from 1. */
class Phase(val dir: File) {
    init { dir.mkdirs() }

    fun photoFile(i: Int) = File(dir, "shot_$i.jpg")
    fun hasShot(i: Int) = photoFile(i).exists()
    fun countDone(total: Int) = (0 until total).count { hasShot(it) }
    fun extraFile(k: Int) = File(dir, "extra_$k.jpg")
    fun extraCount() = generateSequence(1) { it + 1 }.takeWhile { extraFile(it).exists() }.count()
}
