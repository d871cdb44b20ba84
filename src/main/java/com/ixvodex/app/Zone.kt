/*
 * Describes a circle by center (cx, cy) and radius r, tagged with a Side.
 */
package com.ixvodex.app

data class Zone(val cx: Float, val cy: Float, val r: Float, val side: Side = Side.SIDE)
