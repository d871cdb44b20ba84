package com.ixvodex.app

/** Which side of the vehicle a shot belongs to. */
enum class Side { SIDE, FRONT, REAR, TOP }
