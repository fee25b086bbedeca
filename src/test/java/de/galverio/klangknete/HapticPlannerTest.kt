/*
 * Checks which HapticPulse, or null, HapticPlanner.frame picks from the voices, per-instrument
 * live-touch flags and a time. A pulse needs a new triggerId, or for melody a new step, and enough
 * time since the last pulse. A live touch wins over looped voices.
 */
package de.galverio.klangknete

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HapticPlannerTest {
    private val planner = HapticPlanner()
    private val none = BooleanArray(3)

    /**
     * Flags are indexed by Instrument.ordinal and are true for the part under a live touch; none
     * has all three false.
     */
    private fun live(part: Instrument) = BooleanArray(3).also { it[part.ordinal] = true }
    private fun voice(part: Instrument, trigger: Long, x: Float = 0.5f, y: Float = 0.5f) = VoiceInput(x, y, 1f, part, trigger)

    @Test
    fun aLiveTouchPulsesOnItsEdgeAndPulsesKeepTheirInterval() {
        assertEquals(HapticPulse.BASS, planner.frame(listOf(voice(Instrument.BASS, 1)), live(Instrument.BASS), 0))
        assertNull("held", planner.frame(listOf(voice(Instrument.BASS, 1)), live(Instrument.BASS), 200))
        assertEquals(HapticPulse.BASS, planner.frame(listOf(voice(Instrument.BASS, 2)), live(Instrument.BASS), 250))
        // This is only 50 after the pulse at 250, so it is held back despite the new trigger;
        // uiTick turns true only at 350, 100 after that pulse.
        assertNull("too soon", planner.frame(listOf(voice(Instrument.BASS, 3)), live(Instrument.BASS), 300))
        assertFalse(planner.uiTick(349))
        assertTrue(planner.uiTick(350))
    }

    @Test
    fun melodyPulsesOnNewStepsAtItsOwnSlowerPace() {
        val melody = live(Instrument.MELODY)
        assertEquals(HapticPulse.MELODY, planner.frame(listOf(voice(Instrument.MELODY, 1, y = 0.5f)), melody, 0))
        // The step changes at 120, but melody needs a longer gap than 120; by 170 it may pulse
        // again.
        assertNull(planner.frame(listOf(voice(Instrument.MELODY, 1, y = 0.1f)), melody, 120))
        assertEquals(HapticPulse.MELODY, planner.frame(listOf(voice(Instrument.MELODY, 1, y = 0.5f)), melody, 170))
    }

    @Test
    fun loopedHitsPulseByPriorityUnlessATouchIsLive() {
        val looped = listOf(voice(Instrument.BASS, 1), voice(Instrument.RHYTHM, 1, x = 0.9f))
        // Nothing is live, so the looped hits compete: the rhythm at x 0.9 gives HAT ahead of the
        // bass.
        assertEquals(HapticPulse.HAT, planner.frame(looped, none, 0))
        assertNull("same triggers", planner.frame(looped, none, 200))
        val withTouch = listOf(voice(Instrument.MELODY, 5), voice(Instrument.RHYTHM, 2, x = 0.1f))
        assertEquals(HapticPulse.MELODY, planner.frame(withTouch, live(Instrument.MELODY), 400))
        assertNull(planner.frame(listOf(voice(Instrument.MELODY, 5), voice(Instrument.RHYTHM, 3, x = 0.5f)), live(Instrument.MELODY), 600))
        assertEquals(HapticPulse.SNARE, planner.frame(listOf(voice(Instrument.RHYTHM, 4, x = 0.5f)), none, 800))
    }

    @Test
    fun anEdgeSeenWhileOutputIsOffNeverFiresLater() {
        // The edge at 0 is used up while output is off, so it does not pulse at 200.
        assertNull(planner.frame(listOf(voice(Instrument.BASS, 1)), live(Instrument.BASS), 0, allowOutput = false))
        assertNull(planner.frame(listOf(voice(Instrument.BASS, 1)), live(Instrument.BASS), 200))
    }
}
