/*
 * Renders SynthDsp straight into float buffers and checks level, silence, pitch, tone and mute.
 * setTargets takes the voices with an optional tone and mute flag. render fills an interleaved
 * stereo buffer, so play returns twice as many samples as frames.
 */
package de.galverio.klangknete

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SynthDspTest {
    private fun SynthDsp.play(frames: Int = 4_800) = FloatArray(frames * 2).also { render(it) }
    private fun FloatArray.peak() = maxOf { abs(it) }
    private fun voice(instrument: Instrument?, trigger: Long = 1, x: Float = 0.5f, y: Float = 0.5f) =
        VoiceInput(x, y, 1f, instrument, trigger)

    @Test
    fun everyInstrumentSoundsWithinThePeakAndFallsSilentWhenReleased() {
        val quiet = SynthDsp()
        quiet.setTargets(emptyList())
        assertEquals(0f, quiet.play().peak())
        assertTrue(quiet.isSilent)
        listOf(null, Instrument.BASS, Instrument.MELODY).forEach { instrument ->
            val dsp = SynthDsp()
            // Three voices at x 0, 0.5 and 1 in each case; together they must stay within
            // MAX_PEAK.
            dsp.setTargets(List(3) { voice(instrument, x = it / 2f) })
            val sound = dsp.play().peak()
            assertTrue("$instrument: $sound", sound > 0.02f && sound <= SynthDsp.MAX_PEAK)
            dsp.setTargets(emptyList())
            dsp.play(48_000)
            assertTrue("$instrument", dsp.isSilent)
        }
    }

    @Test
    fun rhythmSoundsOnlyAsHitsThatDieAwayWhileHeld() {
        val dsp = SynthDsp()
        dsp.setTargets(listOf(voice(Instrument.RHYTHM, x = 0.1f)))
        assertTrue(dsp.play().peak() > 0.01f)
        // The same triggerId again starts no new hit, so the held voice dies away.
        dsp.setTargets(listOf(voice(Instrument.RHYTHM, x = 0.1f)))
        dsp.play(96_000)
        assertTrue(dsp.isSilent)
    }

    @Test
    fun higherOnTheBlobIsHigherInPitch() {
        fun crossings(y: Float): Int {
            val dsp = SynthDsp()
            dsp.setTargets(listOf(voice(Instrument.MELODY, y = y)))
            // Even indices are the left channel, and each upward zero crossing counts one cycle,
            // so a higher count means a higher pitch.
            val left = dsp.play(24_000).filterIndexed { index, _ -> index % 2 == 0 }
            return left.zipWithNext().count { (a, b) -> a < 0f && b >= 0f }
        }
        // Smaller y is higher on the blob and must give more than twice the cycles.
        assertTrue(crossings(0.1f) > 2 * crossings(0.9f))
    }

    @Test
    fun theToneChangesThePadsSound() {
        val shimmer = SynthDsp()
        val sparks = SynthDsp()
        shimmer.setTargets(listOf(voice(null)), Tone.SCHIMMER)
        sparks.setTargets(listOf(voice(null)), Tone.FUNKEN)
        val a = shimmer.play()
        val b = sparks.play()
        // The two tones must differ, sample by sample, by more than a tenth of the shimmer
        // signal's total magnitude.
        assertTrue(a.indices.sumOf { abs(a[it] - b[it]).toDouble() } > 0.1 * a.sumOf { abs(it).toDouble() })
    }

    @Test
    fun muteSilencesAndAHitWhileMutedDoesNotFireLater() {
        val dsp = SynthDsp()
        dsp.setTargets(listOf(voice(Instrument.RHYTHM, trigger = 1), voice(Instrument.BASS)), muted = true)
        assertEquals(0f, dsp.play().peak())
        // Unmuting with the same trigger does not replay the hit sent while muted; only trigger 2
        // sounds.
        dsp.setTargets(listOf(voice(Instrument.RHYTHM, trigger = 1)), muted = false)
        assertEquals(0f, dsp.play().peak())
        dsp.setTargets(listOf(voice(Instrument.RHYTHM, trigger = 2)), muted = false)
        assertTrue(dsp.play().peak() > 0.01f)
    }
}
