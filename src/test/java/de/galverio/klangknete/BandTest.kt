/*
 * Drives the whole activity through AppDriver, tapping controls, touching the blob and measuring
 * the output level, to check takes, playback, undo, reset and what a restart keeps. Each test
 * starts a fresh app. A restart replaces app, so the @After close ends whichever app is current.
 */
package de.galverio.klangknete

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.Switch
import de.galverio.klangknete.AppDriver.Companion.SILENCE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BandTest {
    /**
     * A var because restart replaces it with a new driver.
     */
    private var app = AppDriver()
    private val progress get() = app.activity.findViewById<ProgressBar>(R.id.loop_progress)
    private val transport get() = app.activity.findViewById<IconButton>(R.id.transport_button)

    @After
    fun close() = app.controller.close()

    /** Records the chosen part with a finger held until the take ends by its length. */
    private fun recordWholeLoop(part: Int) {
        app.click(part)
        app.click(R.id.loop_button)
        app.frames(2)
        assertEquals(View.VISIBLE, progress.visibility)
        app.touch(MotionEvent.ACTION_DOWN, 0.3f to 0.6f)
        app.frames(3)
        app.pass(2_500)
        app.frames(1)
        // About 2.55 s after the touch, progress is near 510 of 1000; the range allows for frame
        // timing.
        assertTrue(progress.progress in 450..600)
        app.pass(2_600)
        app.frames(2)
        // Over 5 s have passed, so the take has ended by its length while the finger is still
        // down.
        assertEquals(View.INVISIBLE, progress.visibility)
        app.touch(MotionEvent.ACTION_UP, 0.3f to 0.6f)
        app.frames(10)
    }

    @Test
    fun aTakeEndsByItselfAndPlaysWithoutAFingerAlsoAfterARestart() {
        recordWholeLoop(R.id.part_bass)
        assertTrue(app.loudness() > 0.02f)
        assertEquals(Icon.PAUSE, transport.icon)
        assertTrue(app.find(BeatView::class.java)!!.playing)
        assertNotNull(app.blob.ghost)
        app.click(R.id.transport_button)
        // About 400 ms of frames for the sound to die away.
        app.frames(25)
        assertTrue(app.loudness() < SILENCE)
        assertEquals(Icon.PLAY, transport.icon)
        // onPause saved the band. The new app restores it stopped, so the transport must be
        // tapped.
        app = app.restart()
        app.click(R.id.transport_button)
        app.frames(10)
        assertTrue(app.loudness() > 0.02f)
    }

    @Test
    fun theLoopButtonEndsATakeAndUndoClearsThePart() {
        app.click(R.id.loop_button)
        app.frames(2)
        // With no part chosen, the loop button arms nothing.
        assertEquals("no part, nothing to arm", View.INVISIBLE, progress.visibility)
        app.click(R.id.part_melody)
        app.click(R.id.loop_button)
        app.touch(MotionEvent.ACTION_DOWN, 0.5f to 0.4f)
        app.frames(1)
        // Taken after the first frame that saw the touch, close to the start of the take.
        val start = SystemClock.uptimeMillis()
        app.frames(10)
        app.touch(MotionEvent.ACTION_UP, 0.5f to 0.4f)
        app.frames(2)
        app.click(R.id.loop_button)
        app.frames(25)
        assertEquals(View.INVISIBLE, progress.visibility)
        assertTrue(app.loudness() < SILENCE)
        // Waits until a whole loop after the take's start, when the take comes round again.
        app.pass(start + EnsembleLooper.DURATION_MS - SystemClock.uptimeMillis())
        app.frames(8)
        assertTrue("the take plays again a loop later", app.loudness() > 0.02f)
        // Undo clears the melody, the only part, so the band stops and the icon returns to PLAY.
        app.click(R.id.undo_button)
        app.frames(25)
        assertTrue(app.loudness() < SILENCE)
        assertEquals(Icon.PLAY, transport.icon)
    }

    @Test
    fun resetClearsEveryPart() {
        recordWholeLoop(R.id.part_bass)
        app.click(R.id.part_melody)
        // Reset is tapped with the melody chosen, yet it must clear the bass too.
        app.click(R.id.reset_button)
        app.frames(25)
        assertTrue(app.loudness() < SILENCE)
        app.click(R.id.transport_button)
        // With nothing recorded, a transport tap does not start playback.
        assertEquals(Icon.PLAY, transport.icon)
    }

    @Test
    fun theQuantizeSwitchIsKeptWithTheBand() {
        val quantize = app.activity.findViewById<Switch>(R.id.quantize_switch)
        assertEquals(app.activity.getString(R.string.quantize_rhythm), quantize.text)
        // Quantize is on by default. The click turns it off, and the restart shows that the band
        // kept the setting.
        assertTrue(quantize.isChecked)
        quantize.performClick()
        app = app.restart()
        assertFalse(app.activity.findViewById<Switch>(R.id.quantize_switch).isChecked)
    }

    @Test
    fun anOlderSingleLoopIsPlayedAsTheMelody() {
        // Closed first, because its onPause would save the band over the entries written next.
        app.controller.close()
        app.activity.getSharedPreferences("klangknete", Context.MODE_PRIVATE).edit()
            .remove(BandStorage.KEY)
            .putString("loop", """{"duration":1000,"points":[{"t":0,"x":0.5,"y":0.4},{"t":900}]}""")
            .commit()
        app = AppDriver()
        app.click(R.id.transport_button)
        app.frames(10)
        assertTrue(app.loudness() > 0.02f)
    }
}
