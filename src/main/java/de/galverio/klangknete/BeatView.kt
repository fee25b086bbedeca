/*
 * Draws eight evenly spaced dots and enlarges and brightens the one at the current phase while
 * playing. The active dot is floor(phase × 8) clamped to 0–7, so phase 0.3 lights index 2.
 * Assigning phase or playing does not redraw by itself.
 */
package de.galverio.klangknete

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class BeatView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var phase = 0f
    var playing = false

    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        val spacing = width / 8f
        val active = (phase * 8f).toInt().coerceIn(0, 7)
        repeat(8) { index ->
            paint.color = if (playing && index == active) Color.rgb(186, 242, 206) else Color.rgb(50, 77, 77)
            canvas.drawCircle(spacing * (index + .5f), height / 2f, resources.displayMetrics.density * if (playing && index == active) 3.5f else 2.5f, paint)
        }
    }
}
