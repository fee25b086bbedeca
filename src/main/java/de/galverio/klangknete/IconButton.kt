/*
 * Draws the play, pause, info, reset, sound and muted icons as strokes on a 24-unit grid, centred
 * in the view and scaled by screen density. The constructor sets up the press ripple. onDraw
 * builds each icon from one reused Path and one shared Paint.
 */
package de.galverio.klangknete

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/** 24x24 stroke icons drawn in code, reported to accessibility services as a button. */
class IconButton @JvmOverloads constructor(context: Context, var icon: Icon = Icon.INFO) : View(context) {
    /**
     * This path is reset at the start of every draw, so segments from an earlier icon never build
     * up.
     */
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(201, 224, 216)
        style = Paint.Style.STROKE
        // The width is in icon units because the canvas is scaled by density, so it becomes 4.95
        // px at density 3.
        strokeWidth = 1.65f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // The ripple tint has alpha 40 and sits over a transparent, fully rounded shape, so only
        // the press feedback shows.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.argb(40, 210, 255, 224)),
            GradientDrawable().apply { setColor(Color.TRANSPARENT); cornerRadius = 100f },
            null
        )
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // This class name makes accessibility services announce the view as a button.
        info.className = "android.widget.Button"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save(); val density = resources.displayMetrics.density
        // This centres the 24x24 box. For a 96 px view at density 2, it shifts by 48 - 24 = 24 px,
        // and icon coordinates 0..24 then cover 48 px.
        canvas.translate(width / 2f - 12 * density, height / 2f - 12 * density); canvas.scale(density, density); path.reset()
        when (icon) {
            Icon.PLAY -> { path.moveTo(8f, 5f); path.lineTo(19f, 12f); path.lineTo(8f, 19f); path.close(); canvas.drawPath(path, paint) }
            Icon.PAUSE -> { canvas.drawLine(8f, 5f, 8f, 19f, paint); canvas.drawLine(16f, 5f, 16f, 19f, paint) }
            Icon.INFO -> {
                canvas.drawCircle(12f, 12f, 8.5f, paint); canvas.drawLine(12f, 11f, 12f, 16f, paint); canvas.drawPoint(12f, 7.5f, paint)
            }
            Icon.RESET -> {
                // This 290° arc leaves a gap near the top left, where the arrowhead drawn next
                // sits.
                canvas.drawArc(5f, 5f, 20f, 20f, -115f, 290f, false, paint)
                path.moveTo(6f, 3f); path.lineTo(6f, 8f); path.lineTo(11f, 8f); canvas.drawPath(path, paint)
            }
            // Both icons share the speaker outline. SOUND adds two wave arcs and MUTED adds a
            // cross.
            Icon.SOUND, Icon.MUTED -> {
                path.moveTo(4f, 9f); path.lineTo(8f, 9f); path.lineTo(13f, 5f); path.lineTo(13f, 19f)
                path.lineTo(8f, 15f); path.lineTo(4f, 15f); path.close(); canvas.drawPath(path, paint)
                if (icon == Icon.SOUND) {
                    canvas.drawArc(10f, 7f, 20f, 17f, -65f, 130f, false, paint)
                    canvas.drawArc(7f, 3f, 25f, 21f, -48f, 96f, false, paint)
                } else {
                    canvas.drawLine(17f, 9f, 22f, 15f, paint); canvas.drawLine(22f, 9f, 17f, 15f, paint)
                }
            }
        }
        // This restores the canvas from before the translate and scale.
        canvas.restore()
    }
}
