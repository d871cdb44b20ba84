/*
 * Builds the app's views in code from a fixed dark palette, turning every size, radius and padding
 * from dp into pixels through the display density. Shapes come from card, the private amber
 * gradient or inline GradientDrawables. Text, button and chip style TextViews on top of those
 * shapes, while row, column, scroll and the spacers arrange them into LinearLayout-based screens.
 * The color constants are the only shared state, so each call builds and returns a new view.
 */
package com.ixvodex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Shared colors and view builders for the app's screens.
object Ui {
    const val BG = 0xFF0B0D12.toInt()
    const val CARD = 0xFF151823.toInt()
    const val CARD2 = 0xFF10131C.toInt()
    const val BORDER = 0xFF232735.toInt()
    const val INK = 0xFFE8EAF2.toInt()
    const val MUT = 0xFF8B90A5.toInt()
    const val ACCENT = 0xFFF59E0B.toInt()   // signal amber
    const val ACCENT_DK = 0xFFD97706.toInt()
    const val OK = 0xFF4ADE80.toInt()
    const val OK_BG = 0xFF101A12.toInt()
    const val OK_BORDER = 0xFF2F5C39.toInt()

    /**
     * Multiplies by density and truncates toward zero, so 1 dp at density 2.75 gives 2 px, and a
     * value under one pixel becomes 0.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density).toInt()

    fun card(ctx: Context, border: Int = BORDER, fill: Int = CARD, radius: Int = 16): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(ctx, radius).toFloat()
            setStroke(dp(ctx, 1), border)
        }

    /**
     * The gradient runs left to right from ACCENT to ACCENT_DK and backs the default button, the
     * progress fill and the header logo.
     */
    private fun amber(ctx: Context, radius: Int) = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(ACCENT, ACCENT_DK)
    ).apply { cornerRadius = dp(ctx, radius).toFloat() }

    fun text(ctx: Context, s: CharSequence, size: Float = 14f, color: Int = INK,
             bold: Boolean = false): TextView = TextView(ctx).apply {
        text = s; textSize = size; setTextColor(color)
        if (bold) setTypeface(null, Typeface.BOLD)
    }

    fun button(ctx: Context, s: String, bgColor: Int = ACCENT, fg: Int = 0xFF111318.toInt(),
               onClick: () -> Unit): TextView = TextView(ctx).apply {
        text = s; textSize = 15.5f; setTextColor(fg); setTypeface(null, Typeface.BOLD)
        gravity = Gravity.CENTER
        // Only the exact ACCENT value gets the gradient. Any other color is a flat fill, and only
        // CARD also gets a 1 dp BORDER outline.
        val base = if (bgColor == ACCENT) amber(ctx, 14) else GradientDrawable().apply {
            setColor(bgColor); cornerRadius = dp(ctx, 14).toFloat()
            if (bgColor == CARD) setStroke(dp(ctx, 1), BORDER)
        }
        // A translucent white ripple sits over the base shape, and with no mask layer the ripple
        // is clipped to that shape.
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF), base, null
        )
        setPadding(dp(ctx, 18), dp(ctx, 15), dp(ctx, 18), dp(ctx, 15))
        isClickable = true; isFocusable = true
        setOnClickListener { onClick() }
        elevation = dp(ctx, 2).toFloat()
    }

    fun chip(ctx: Context, s: String, fg: Int = ACCENT, bg: Int = 0xFF23180D.toInt()) =
        TextView(ctx).apply {
            text = s; textSize = 10.5f; setTextColor(fg); setTypeface(null, Typeface.BOLD)
            // A 99 dp radius exceeds half of any chip's height, so the ends come out fully rounded
            // as a pill.
            background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(ctx, 99).toFloat() }
            setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
        }

    /** Horizontal progress bar. fraction in 0..1. */
    fun progress(ctx: Context, fraction: Float): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        background = GradientDrawable().apply {
            setColor(0xFF1D2430.toInt()); cornerRadius = dp(ctx, 99).toFloat()
        }
        val fill = View(ctx).apply { background = amber(ctx, 99) }
        // The weights split the width, so fraction 0.3 gives the fill 0.3 and the spacer 0.7.
        // Values below 0.02, zero and negatives included, still show a 2% sliver, and values above
        // 1 fill the whole track.
        addView(fill, LinearLayout.LayoutParams(0, dp(ctx, 7), fraction.coerceIn(0.02f, 1f)))
        // The spacer is 1 px tall, so the track's height comes from the 7 dp fill.
        addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f - fraction.coerceIn(0.02f, 1f)))
    }

    fun row(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    fun column(ctx: Context, pad: Int = 18) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(ctx,pad),dp(ctx,pad),dp(ctx,pad),dp(ctx,pad))
    }

    /**
     * ScrollView takes a single child, so the whole screen must arrive as one inner view, such as
     * a column.
     */
    fun scroll(ctx: Context, inner: View) = ScrollView(ctx).apply {
        setBackgroundColor(BG); isVerticalScrollBarEnabled = false; addView(inner)
    }

    /**
     * The 1 px width only keeps the view nonzero. The params are LinearLayout ones, so this spacer
     * is meant for a LinearLayout parent.
     */
    fun vspace(ctx: Context, h: Int) = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(ctx, h))
    }

    fun hspace(ctx: Context, w: Int) = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(dp(ctx, w), 1)
    }

    /** Brand bar with logo, app name and a subtitle. */
    fun header(ctx: Context, sub: String): LinearLayout = row(ctx).apply {
        addView(TextView(ctx).apply {
            text = "\uD83D\uDEE1\uFE0F" ; textSize = 22f
            background = amber(ctx, 12); gravity = Gravity.CENTER
            // The logo is a fixed 44 dp square tile on the amber gradient with 12 dp corners,
            // centered so the glyph sits in the middle.
            layoutParams = LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44))
        })
        addView(hspace(ctx, 12))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(ctx, "IxvoDex", 20f, INK, bold = true))
            addView(text(ctx, sub, 11.5f, MUT))
        })
    }
}
