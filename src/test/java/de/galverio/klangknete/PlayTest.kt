/*
 * Runs MainActivity under Robolectric through AppDriver, which here gives the activity,
 * controller, blob view, taps, touches as coordinate pairs, rendered frames and a loudness
 * reading. Below SILENCE counts as quiet and above 0.02 as sounding. audio is Robolectric's shadow
 * of the AudioManager and is used to see focus requests and to send a focus loss. Each test closes
 * the controller afterwards.
 */
package de.galverio.klangknete

import android.content.Context
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import de.galverio.klangknete.AppDriver.Companion.SILENCE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private val app = AppDriver()
    private val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))

    @After
    fun close() = app.controller.close()

    @Test
    fun startShowsTheControlsAndHoldsTheAudioWhileResumed() {
        val ids = listOf(
            R.id.blob_surface, R.id.feel_button, R.id.feel_panel, R.id.haptics_switch, R.id.help_button, R.id.hint_text,
            R.id.loop_button, R.id.loop_progress, R.id.motion_hint, R.id.mute_button, R.id.part_bass, R.id.part_melody,
            R.id.part_rhythm, R.id.quantize_switch, R.id.recenter_button, R.id.reset_button, R.id.shaker_switch,
            R.id.tilt_switch, R.id.tone_funken, R.id.tone_samt, R.id.tone_schimmer, R.id.transport_button, R.id.undo_button,
        )
        // Every listed view must exist in the inflated layout.
        ids.forEach { assertNotNull(app.activity.findViewById<View>(it)) }
        // Audio focus is held after start and given up on pause.
        assertNotNull(audio.lastAudioFocusRequest)
        app.controller.pause()
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun oneOrTwoFingersSoundAndLiftingOrCancelSilences() {
        // A few frames with no touch must already be quiet.
        app.frames(5)
        assertTrue(app.loudness() < SILENCE)
        app.touch(MotionEvent.ACTION_DOWN, 0.4f to 0.5f)
        app.frames(10)
        assertTrue(app.loudness() > 0.02f)
        // A second finger goes down with pointer index 1 packed into the action's index bits; the
        // next event has no index set, so it lifts the finger at index 0.
        app.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.4f to 0.5f, 0.7f to 0.3f)
        app.touch(MotionEvent.ACTION_POINTER_UP, 0.4f to 0.5f, 0.7f to 0.3f)
        app.frames(10)
        assertTrue("the second finger sounds on", app.loudness() > 0.02f)
        app.touch(MotionEvent.ACTION_UP, 0.7f to 0.3f)
        app.frames(25)
        assertTrue(app.loudness() < SILENCE)
        app.touch(MotionEvent.ACTION_DOWN, 0.4f to 0.5f)
        app.frames(10)
        app.touch(MotionEvent.ACTION_CANCEL, 0.4f to 0.5f)
        app.frames(25)
        assertTrue(app.loudness() < SILENCE)
    }

    @Test
    fun partsChooseTheInstrumentAndTheChosenPartAgainChoosesNone() {
        app.click(R.id.part_rhythm)
        // Tapping a part sets the blob's instrument, and the button shows the part's German label.
        assertEquals(Instrument.RHYTHM, app.blob.instrument)
        assertEquals("Rhythmus", app.activity.findViewById<TextView>(R.id.part_rhythm).text)
        app.click(R.id.part_bass)
        assertEquals(Instrument.BASS, app.blob.instrument)
        app.touch(MotionEvent.ACTION_DOWN, 0.4f to 0.5f)
        app.frames(10)
        assertTrue(app.loudness() > 0.02f)
        app.touch(MotionEvent.ACTION_UP, 0.4f to 0.5f)
        // Tapping the part already chosen clears it back to null.
        app.click(R.id.part_bass)
        assertNull(app.blob.instrument)
    }

    @Test
    fun toneButtonsSetTheBlobsTone() {
        app.click(R.id.tone_funken)
        assertEquals(Tone.FUNKEN, app.blob.tone)
        app.click(R.id.tone_samt)
        assertEquals(Tone.SAMT, app.blob.tone)
        app.click(R.id.part_rhythm)
        app.click(R.id.part_rhythm)
        assertEquals("no part again: the tone that plays", Tone.SAMT, app.blob.tone)
        app.click(R.id.part_rhythm)
        // With RHYTHM chosen, blob.tone reads FUNKEN whatever tone is tapped; the tapped SCHIMMER
        // shows once the part is cleared.
        app.click(R.id.tone_schimmer)
        assertEquals("a chosen part keeps its colour", Tone.FUNKEN, app.blob.tone)
        app.click(R.id.part_rhythm)
        assertEquals(Tone.SCHIMMER, app.blob.tone)
    }

    @Test
    fun muteSilencesTouchesUntilTappedAgain() {
        app.click(R.id.mute_button)
        // Mute swaps the button's icon, and a touch made while muted stays quiet.
        assertEquals(Icon.MUTED, app.activity.findViewById<IconButton>(R.id.mute_button).icon)
        app.touch(MotionEvent.ACTION_DOWN, 0.4f to 0.5f)
        app.frames(10)
        assertTrue(app.loudness() < SILENCE)
        app.click(R.id.mute_button)
        // The finger from before is still down, so unmuting alone brings the sound back.
        app.frames(10)
        assertEquals(Icon.SOUND, app.activity.findViewById<IconButton>(R.id.mute_button).icon)
        assertTrue(app.loudness() > 0.02f)
    }

    @Test
    fun helpExplainsHowToPlay() {
        app.click(R.id.help_button)
        // The help text is German and must mention playing with two fingers ("Zwei Finger").
        assertTrue(app.activity.findViewById<TextView>(R.id.hint_text).text.contains("Zwei Finger"))
    }

    @Test
    fun lostAudioFocusIsShownAndTheNextTouchPlaysAgain() {
        // Calls the listener of the last focus request with AUDIOFOCUS_LOSS, as the system does
        // when focus is lost.
        audio.lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        app.frames(2)
        val hint = app.activity.findViewById<TextView>(R.id.hint_text)
        assertTrue(hint.text.startsWith("Ton pausiert"))
        app.touch(MotionEvent.ACTION_DOWN, 0.4f to 0.5f)
        app.frames(10)
        assertTrue(app.loudness() > 0.02f)
        // The touch also clears the pause hint.
        assertEquals("", hint.text.toString())
    }

    @Test
    fun screenReaderActivationPlaysASample() {
        app.frames(3)
        // An accessibility click on the blob, with no touch, sounds and then fades within 30
        // frames.
        app.blob.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)
        app.frames(8)
        assertTrue(app.loudness() > 0.02f)
        app.frames(30)
        assertTrue(app.loudness() < SILENCE)
    }
}
