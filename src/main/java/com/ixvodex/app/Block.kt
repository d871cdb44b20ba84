/*
 * Immutable record grouping a title and an icon string with an ordered list of frames.
 */
package com.ixvodex.app

data class Block(val title: String, val icon: String, val frames: List<Frame>)
