/*
 * Checks restore on GestureLooper: a LoopSnapshot holds a loop length and timed points, and a null
 * point is a gap in the sound. A good snapshot arrives PAUSED and plays after togglePlayback,
 * while a bad one leaves the looper EMPTY with no snapshot.
 */
package de.galverio.klangknete

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GestureLooperTest {
    private val looper = GestureLooper()
    private val start = GesturePoint(0.2f, 0.4f)

    @Test
    fun restoreTakesAWholeLoopPausedAndPlaysIt() {
        looper.restore(LoopSnapshot(1_000, listOf(TimedGesturePoint(0, start), TimedGesturePoint(500, GesturePoint(0.6f, 2f)), TimedGesturePoint(800, null))))
        assertEquals(LoopState.PAUSED, looper.state)
        looper.togglePlayback(0)
        val middle = looper.sample(250)!!
        // 250 is halfway from 0 to 500, so x = (0.2 + 0.6) / 2 = 0.4 and y = (0.4 + 1) / 2 = 0.7,
        // with the 2 clamped to 1 first.
        assertEquals(0.4f, middle.x, 0.0001f)
        assertEquals("clamped to 1 before blending", 0.7f, middle.y, 0.0001f)
        assertNull(looper.sample(900))
        assertEquals(start, looper.sample(1_000))
    }

    @Test
    fun restoreRejectsABrokenLoopWhole() {
        // A length of 100, a gap first, two equal times, a time past the length, and an infinite
        // coordinate.
        listOf(
            LoopSnapshot(100, listOf(TimedGesturePoint(0, start))),
            LoopSnapshot(1_000, listOf(TimedGesturePoint(0, null))),
            LoopSnapshot(1_000, listOf(TimedGesturePoint(0, start), TimedGesturePoint(0, start))),
            LoopSnapshot(1_000, listOf(TimedGesturePoint(0, start), TimedGesturePoint(1_001, start))),
            LoopSnapshot(1_000, listOf(TimedGesturePoint(0, start), TimedGesturePoint(10, GesturePoint(0f, Float.POSITIVE_INFINITY)))),
        ).forEach {
            looper.restore(it)
            assertEquals(it.toString(), LoopState.EMPTY, looper.state)
            assertNull(looper.snapshot())
        }
    }
}
