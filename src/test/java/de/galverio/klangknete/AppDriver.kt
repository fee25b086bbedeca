package de.galverio.klangknete

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import kotlin.math.abs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs MainActivity as a user would: display frames, fingers on the blob, taps on controls, the ear on the output. */
class AppDriver {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val blob: BlobView get() = activity.findViewById(R.id.blob_surface)
    private val canvas = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))

    /** Robolectric does not draw the window by itself: each frame draws the blob, as the display would. */
    fun frames(count: Int) = repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        blob.draw(canvas)
        Thread.sleep(16)
    }

    /** Time passes on the app's clock without frames, as while the screen is not redrawn. */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A touch event whose pointer ids are the indices of [points], given as fractions of the blob. */
    fun touch(action: Int, vararg points: Pair<Float, Float>) {
        val now = SystemClock.uptimeMillis()
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first * blob.width; y = points[it].second * blob.height } }
        blob.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** The loudest sample of the last [ms] of output. */
    fun loudness(ms: Int = 50): Float = AudioOutputShadow.recent(ms * 96).maxOf { abs(it) }

    /** The output's energy over the last 100 ms, left and right. */
    fun channels(): Pair<Double, Double> {
        val samples = AudioOutputShadow.recent(9600)
        return samples.indices.step(2).sumOf { samples[it] * samples[it].toDouble() } to
            samples.indices.step(2).sumOf { samples[it + 1] * samples[it + 1].toDouble() }
    }

    fun <T : View> find(type: Class<T>, view: View = activity.window.decorView): T? =
        if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(type, group.getChildAt(it)) } }

    /** Leaves the app the way a restart does (pause, stop, destroy) and starts it again. */
    fun restart(): AppDriver {
        controller.close()
        return AppDriver()
    }

    companion object {
        const val SILENCE = 0.001f
    }
}
