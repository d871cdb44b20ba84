package com.ixvodex.app

/** One shot of the catalog: what it is called, what must be in it, and where it sits on the vehicle. */
data class Frame(val label: String, val mustInclude: String, val zone: Zone)
