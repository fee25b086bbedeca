/*
 * Tests EnsembleLooper alone, passing every time as plain milliseconds so takes, loop cycles and
 * snapping can be checked without a clock. The tests cover arming, input, ending by length or
 * early, cancelling, quantizing, clearing, cyclic playback, and the checks restore makes on a
 * snapshot.
 */
package de.galverio.klangknete

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EnsembleLooperTest {
    private val looper = EnsembleLooper()
    private val low = GesturePoint(0.2f, 0.8f)
    private val high = GesturePoint(0.6f, 0.2f)

    private fun track(part: Instrument, vararg events: EnsembleEvent, offset: Long = 0L) =
        EnsembleTrackSnapshot(part, offset, events.toList())

    @Test
    fun aTakeStartsWithThePointAfterArmingAndEndsByItsLength() {
        // Input for a part that is not armed is ignored.
        looper.input(Instrument.BASS, low, 0)
        assertFalse("not armed, nothing is taken", looper.isPlaying)
        looper.arm(Instrument.BASS, 0)
        // A null point while armed does not start the take.
        looper.input(Instrument.BASS, null, 5)
        looper.input(Instrument.MELODY, low, 8)
        assertNull("only a point of the armed part starts the take", looper.recordingPart)
        looper.input(Instrument.BASS, low, 10)
        assertEquals(Instrument.BASS, looper.recordingPart)
        assertTrue(looper.isPlaying)
        looper.input(Instrument.BASS, high, 110)
        // Progress 0.5 at 2 510 for a take that began at 10 means a 5 000 ms take.
        assertEquals(0.5f, looper.frame(2_510).recordingProgress, 0.001f)
        // 5 010 is one take length after the start, so the take has ended and plays from its first
        // point.
        val frame = looper.frame(5_010)
        assertNull(looper.recordingPart)
        assertTrue(looper.hasLoop(Instrument.BASS))
        assertEquals(low, frame.points[Instrument.BASS.ordinal])
        // 50 ms into the second cycle lies halfway between low at 0 and high at 100, so x is 0.4
        // and y is 0.5.
        val between = looper.frame(5_060).points[Instrument.BASS.ordinal]!!
        assertEquals(0.4f, between.x, 0.0001f)
        assertEquals(0.5f, between.y, 0.0001f)
    }

    @Test
    fun finishRecordingEndsATakeWithSilenceOrDisarms() {
        looper.arm(Instrument.MELODY, 0)
        // Finishing before any input disarms the part and keeps no loop.
        looper.finishRecording(10)
        assertNull(looper.armedPart)
        assertFalse(looper.hasLoop(Instrument.MELODY))
        looper.arm(Instrument.MELODY, 20)
        looper.input(Instrument.MELODY, low, 20)
        looper.input(Instrument.MELODY, high, 70)
        looper.finishRecording(120)
        val events = looper.snapshot().tracks.single().events
        // Times are relative to the take's first input at 20: points at 0 and 50, and the finish
        // at 100 adds a release.
        assertEquals(listOf(0L, 50L, 100L), events.map { it.timestampMs })
        assertTrue(events.first().hit)
        assertNull(events.last().point)
    }

    @Test
    fun aCancelledGestureDropsTheTake() {
        looper.arm(Instrument.BASS, 0)
        looper.input(Instrument.BASS, low, 0)
        // A cancel anywhere in the take throws away the whole take, and nothing plays.
        looper.input(Instrument.BASS, null, 50, cancelled = true)
        looper.finishRecording(100)
        assertFalse(looper.hasLoop(Instrument.BASS))
        assertFalse(looper.isPlaying)
    }

    /** A bass loop plays; the rhythm take starts at loop phase 400 and strikes again 200 ms later. */
    private fun rhythmTakeAtPhase400(): EnsembleTrackSnapshot {
        looper.arm(Instrument.BASS, 0)
        looper.input(Instrument.BASS, low, 0)
        looper.finishRecording(100)
        // Armed at 400 while the bass loop plays, so the take starts at loop phase 400.
        looper.arm(Instrument.RHYTHM, 400)
        looper.input(Instrument.RHYTHM, low, 400)
        looper.input(Instrument.RHYTHM, null, 500)
        looper.input(Instrument.RHYTHM, high, 600, hit = true)
        looper.finishRecording(700)
        return looper.snapshot().tracks.single { it.instrument == Instrument.RHYTHM }
    }

    @Test
    fun quantizeSnapsRhythmTakesToTheEighthGrid() {
        val snapped = rhythmTakeAtPhase400()
        // The values fit a 312.5 ms grid: 400 snaps to 313 and the strike at 600 snaps to 625,
        // which is 312 after the snapped start.
        assertEquals(313L, snapped.phaseOffsetMs)
        assertEquals(312L, snapped.events.first { it.hit && it.timestampMs > 0 }.timestampMs)
        looper.clearAll()
        looper.quantize = false
        val free = rhythmTakeAtPhase400()
        // Without quantize, the take keeps its real start and the strike stays 200 ms later.
        assertEquals(400L, free.phaseOffsetMs)
        assertEquals(200L, free.events.first { it.hit && it.timestampMs > 0 }.timestampMs)
    }

    @Test
    fun clearTakesOnePartAndStopsTheBandWithTheLast() {
        looper.restore(
            EnsembleSnapshot(
                tracks = listOf(
                    track(Instrument.BASS, EnsembleEvent(0, low, true)),
                    track(Instrument.MELODY, EnsembleEvent(0, high, true)),
                ),
            ),
        )
        looper.togglePlayback(0)
        // Clearing one part leaves the others playing.
        looper.clear(Instrument.BASS)
        val frame = looper.frame(100)
        assertNull(frame.points[Instrument.BASS.ordinal])
        assertEquals(high, frame.points[Instrument.MELODY.ordinal])
        looper.clear(Instrument.MELODY)
        // Clearing the last part stops playback.
        assertFalse(looper.isPlaying)
    }

    @Test
    fun playbackTriggersAnewEachCycleAndCatchesShortHitsBetweenFrames() {
        looper.restore(
            EnsembleSnapshot(tracks = listOf(track(Instrument.RHYTHM, EnsembleEvent(0, low, true), EnsembleEvent(10, null)))),
        )
        looper.togglePlayback(0)
        // Each frame reports the point sounding at its time and a trigger for its onset.
        val first = looper.frame(5)
        assertEquals(low, first.points[Instrument.RHYTHM.ordinal])
        looper.frame(4_980)
        // The second cycle's hit at 5 000 fell between frames at 4 980 and 5 050. It must still be
        // reported, with a new trigger.
        val next = looper.frame(5_050)
        assertEquals("the hit at 0 passed between frames", low, next.points[Instrument.RHYTHM.ordinal])
        assertNotEquals(first.triggers[Instrument.RHYTHM.ordinal], next.triggers[Instrument.RHYTHM.ordinal])
        // By 5 100 the release at 10 into the cycle has passed.
        assertNull(looper.frame(5_100).points[Instrument.RHYTHM.ordinal])
    }

    @Test
    fun restoreRejectsBrokenSnapshotsWholeAndClampsPoints() {
        val good = track(Instrument.BASS, EnsembleEvent(0, low, true), EnsembleEvent(100, null))
        // In order: the wrong length, a phase not below the loop, the same part twice, a first
        // event that is no hit, two events at one time, a release marked as hit, a NaN coordinate,
        // a negative offset. Any one of these rejects the whole snapshot, good tracks included.
        val broken = listOf(
            EnsembleSnapshot(durationMs = 4_000, tracks = listOf(good)),
            EnsembleSnapshot(phaseMs = 5_000, tracks = listOf(good)),
            EnsembleSnapshot(tracks = listOf(good, good)),
            EnsembleSnapshot(tracks = listOf(track(Instrument.BASS, EnsembleEvent(0, low, false)))),
            EnsembleSnapshot(tracks = listOf(track(Instrument.BASS, EnsembleEvent(0, low, true), EnsembleEvent(0, high)))),
            EnsembleSnapshot(tracks = listOf(track(Instrument.BASS, EnsembleEvent(0, low, true), EnsembleEvent(50, null, true)))),
            EnsembleSnapshot(tracks = listOf(track(Instrument.BASS, EnsembleEvent(0, GesturePoint(Float.NaN, 0f), true)))),
            EnsembleSnapshot(tracks = listOf(good, track(Instrument.MELODY, EnsembleEvent(0, low, true), offset = -1))),
        )
        broken.forEach {
            looper.restore(it)
            assertEquals(it.toString(), EnsembleSnapshot(), looper.snapshot())
        }
        looper.restore(
            EnsembleSnapshot(phaseMs = 40, quantize = false, tracks = listOf(track(Instrument.BASS, EnsembleEvent(0, GesturePoint(1.5f, -1f, 2f), true)))),
        )
        val restored = looper.snapshot()
        assertEquals(40L, restored.phaseMs)
        assertFalse(restored.quantize)
        // Out-of-range values are clamped rather than rejected: 1.5 becomes 1, -1 becomes 0,
        // energy 2 becomes 1.
        assertEquals(GesturePoint(1f, 0f, 1f), restored.tracks.single().events.single().point)
    }
}
