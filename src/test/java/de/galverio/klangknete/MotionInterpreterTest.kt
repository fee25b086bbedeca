/*
 * Drives MotionInterpreter with rotation quaternions and linear acceleration samples 20 ms apart
 * and checks tiltX and the strike strength returned by linearAcceleration. start chooses whether
 * tilt, shake or both are active. The first pose after start is the tilt reference, and recenter
 * resets it.
 */
package de.galverio.klangknete

import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class MotionInterpreterTest {
    private val motion = MotionInterpreter()

    /** The phone turned by [angle] radians about its long axis. */
    private fun turn(angle: Double, now: Long) =
        motion.rotation(0f, sin(angle / 2).toFloat(), 0f, cos(angle / 2).toFloat(), now)

    private fun jerk(x: Float, now: Long) = motion.linearAcceleration(x, 0f, 0f, now)

    private fun rest(from: Long, until: Long) {
        // A still phone must never report a strike.
        for (now in from..until step 20) assertNull(jerk(0f, now))
    }

    @Test
    fun tiltIsTakenFromTheFirstPoseSmoothedAndQuietInTheDeadZone() {
        motion.start(tilt = false, shake = true)
        turn(0.0, 0)
        turn(1.0, 20)
        assertEquals("tilt off", 0f, motion.tiltX)
        motion.start(tilt = true, shake = false)
        turn(0.3, 0)
        turn(0.33, 20)
        // 0.03 rad from the reference lies in the dead zone.
        assertEquals(0f, motion.tiltX)
        turn(0.985, 40)
        // 0.685 rad off reaches 0.265 after one sample and settles at 1 over the following
        // samples.
        assertEquals(0.265f, motion.tiltX, 0.01f)
        for (now in 60L..1_000L step 20) turn(0.985, now)
        assertEquals(1f, motion.tiltX, 0.01f)
        motion.recenter()
        turn(0.985, 1_020)
        assertEquals(0f, motion.tiltX)
    }

    @Test
    fun aJerkAndItsReturnStrikeWithTheWeakerStrokesStrength() {
        motion.start(tilt = false, shake = true)
        rest(0, 120)
        assertNull(jerk(14f, 140))
        assertNull("too soon after the first stroke", jerk(-14f, 160))
        // The return of −12 is weaker than the stroke of 14, so it sets the strength, about 0.593.
        assertEquals(0.45f + 0.55f * 3.5f / 13.5f, jerk(-12f, 200)!!, 0.001f)
        rest(220, 220)
        assertNull(jerk(14f, 240))
        assertNull("a second strike waits 260 ms", jerk(-14f, 300))
        rest(480, 480)
        assertNull(jerk(14f, 500))
        assertNull("the same direction", jerk(14f, 550))
        assertNotNull(jerk(-14f, 600))
    }

    @Test
    fun aHoldDiscardsAHalfFinishedShake() {
        motion.start(tilt = false, shake = true)
        rest(0, 120)
        assertNull(jerk(14f, 140))
        motion.suppressShakeUntil(170)
        assertNull(jerk(-14f, 190))
    }
}
