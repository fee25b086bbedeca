/*
 * Turns rotation quaternions into smoothed tiltX and tiltY values in -1..1, measured against a
 * captured centre orientation. It also turns linear acceleration samples into shake hits with a
 * strength. For a hit, the detector first needs rest, then a peak of at least 8.5 along one
 * direction, then a roughly opposite stroke 40 to 350 ms later, with at least 260 ms between hits.
 * Both inputs accept at most one sample per 20 ms. start and stop clear all state.
 */
package de.galverio.klangknete

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Pure, IO-free interpretation of tilt and shake sensor samples. */
internal class MotionInterpreter {
    private var tiltEnabled = false
    private var shakeEnabled = false
    /**
     * The q fields hold the latest normalised orientation. The c fields hold the centre it is
     * measured against.
     */
    private var hasOrientation = false
    private var hasCenter = false
    private var qx = 0.0
    private var qy = 0.0
    private var qz = 0.0
    private var qw = 1.0
    private var cx = 0.0
    private var cy = 0.0
    private var cz = 0.0
    private var cw = 1.0
    var tiltX = 0f
        private set
    var tiltY = 0f
        private set
    /**
     * UNSET is -1 to mean no time yet, and isNewSample rejects negative times so the two never
     * clash.
     */
    private var rotationTime = UNSET
    private var accelerationTime = UNSET
    private var suppressedUntil = 0L
    private var lastHit = UNSET
    /**
     * Once the first shake arms, later re-arming needs just one sample at or below
     * REARM_THRESHOLD, with no 120 ms rest.
     */
    private var activated = false
    private var shakeReady = false
    private var crossedZero = false
    private var quietSince = UNSET
    private var peakTime = UNSET
    private var peakX = 0.0
    private var peakY = 0.0
    private var peakZ = 0.0
    private var peakMagnitude = 0.0

    fun start(tilt: Boolean, shake: Boolean) {
        stop()
        tiltEnabled = tilt
        shakeEnabled = shake
    }

    fun stop() {
        tiltEnabled = false
        shakeEnabled = false
        hasOrientation = false
        hasCenter = false
        tiltX = 0f
        tiltY = 0f
        rotationTime = UNSET
        accelerationTime = UNSET
        suppressedUntil = 0L
        lastHit = UNSET
        activated = false
        resetShakeGesture()
    }

    fun recenter() {
        // Without an orientation, the centre is cleared so the next rotation sample becomes the
        // centre.
        hasCenter = hasOrientation
        if (hasOrientation) { cx = qx; cy = qy; cz = qz; cw = qw }
        tiltX = 0f; tiltY = 0f
    }

    fun suppressShakeUntil(uptimeMs: Long) {
        if (uptimeMs < 0L) return
        // Taking the max means a shorter request never cuts an existing suppression short.
        suppressedUntil = max(suppressedUntil, uptimeMs)
        discardShakePair()
    }

    fun rotation(x: Float, y: Float, z: Float, w: Float, nowMs: Long) {
        if (!tiltEnabled || !isNewSample(nowMs, rotationTime)) return
        if (!abs(x).isFinite() || !abs(y).isFinite() || !abs(z).isFinite() || !abs(w).isFinite()) return
        val quatNorm = x.toDouble() * x + y.toDouble() * y + z.toDouble() * z + w.toDouble() * w
        // Quaternions whose squared norm is outside 0.25..4 are rejected, and accepted ones are
        // normalised to unit length.
        if (quatNorm !in 0.25..4.0) return
        val inverseQuatNorm = 1.0 / sqrt(quatNorm)
        qx = x * inverseQuatNorm; qy = y * inverseQuatNorm; qz = z * inverseQuatNorm; qw = w * inverseQuatNorm; hasOrientation = true
        val previousTime = rotationTime
        rotationTime = nowMs
        if (!hasCenter) {
            recenter()
            return
        }
        // r is the conjugate of the centre times q, which is the rotation relative to the centre.
        val rx = cw * qx - cx * qw - cy * qz + cz * qy
        val ry = cw * qy + cx * qz - cy * qw - cz * qx
        val rz = cw * qz - cx * qy + cy * qx - cz * qw
        val rw = cw * qw + cx * qx + cy * qy + cz * qz
        // g is the unit z axis rotated by r. Its x and z parts give targetX, and its y part gives
        // the elevation used for targetY.
        val gx = 2.0 * (rx * rz + rw * ry)
        val gy = 2.0 * (ry * rz - rw * rx)
        val gz = 1.0 - 2.0 * (rx * rx + ry * ry)
        val targetX = deadZone(atan2(gx, gz))
        val targetY = deadZone(atan2(-gy, sqrt(gx * gx + gz * gz)))
        val elapsed = if (previousTime == UNSET) SAMPLE_PERIOD_MS else (nowMs - previousTime).coerceAtMost(100L)
        // Elapsed time is capped at 100 ms. At 20 ms, alpha = 1 - exp(-20/65) ≈ 0.265, so tilt
        // moves 26.5% of the way toward its target.
        val alpha = (1.0 - exp(-elapsed / 65.0)).toFloat()
        tiltX = (tiltX + (targetX - tiltX) * alpha).coerceIn(-1f, 1f)
        tiltY = (tiltY + (targetY - tiltY) * alpha).coerceIn(-1f, 1f)
    }

    fun linearAcceleration(x: Float, y: Float, z: Float, nowMs: Long): Float? {
        if (!shakeEnabled || !isNewSample(nowMs, accelerationTime)) return null
        accelerationTime = nowMs
        // Non-finite or oversized samples abandon the gesture, though the sample still counts for
        // timing.
        if (!(x.isFinite() && y.isFinite() && z.isFinite()) || abs(x) > 100f || abs(y) > 100f || abs(z) > 100f) {
            resetShakeGesture()
            return null
        }
        // Suppression drops a half-finished peak pair but keeps the armed state.
        if (nowMs < suppressedUntil) { discardShakePair(); return null }
        val magnitude = sqrt(x.toDouble() * x + y.toDouble() * y + z.toDouble() * z)
        // Arming needs crossedZero and 260 ms since the last hit. If lastHit is 1000, a quiet
        // sample at 1200 does not arm, but one at 1260 does.
        if (!shakeReady) {
            val restLimit = if (activated) REARM_THRESHOLD else REST_THRESHOLD
            if (magnitude <= restLimit) {
                if (quietSince == UNSET) quietSince = nowMs
                if (activated || nowMs - quietSince >= REST_MS) crossedZero = true
            } else quietSince = UNSET
            if (!crossedZero || (lastHit != UNSET && nowMs - lastHit < MIN_HIT_INTERVAL_MS)) return null
            shakeReady = true; activated = true; crossedZero = false; quietSince = UNSET
        }
        if (peakTime == UNSET) {
            if (magnitude >= PEAK_THRESHOLD) {
                // The peak direction is stored as a unit vector for the dot products below.
                peakX = x / magnitude; peakY = y / magnitude; peakZ = z / magnitude; peakMagnitude = magnitude; peakTime = nowMs; quietSince = UNSET
            }
            return null
        }
        if (nowMs - peakTime > PAIR_MAX_MS) { resetShakeGesture(); return null }
        if (magnitude <= REST_THRESHOLD) {
            if (quietSince == UNSET) quietSince = nowMs
            // 120 ms of rest drops the peak but keeps the detector armed.
            if (nowMs - quietSince >= REST_MS) peakTime = UNSET
            return null
        }
        quietSince = UNSET
        if (magnitude < PEAK_THRESHOLD) return null
        val dot = (x * peakX + y * peakY + z * peakZ) / magnitude
        // A stroke in the peak's own direction can only raise the recorded peak magnitude.
        if (dot > 0.35) peakMagnitude = max(peakMagnitude, magnitude)
        // A hit needs a stroke roughly opposite to the peak, at least PAIR_MIN_MS after it.
        if (dot > -0.65 || nowMs - peakTime < PAIR_MIN_MS) return null
        // The weaker of the two strokes maps 8.5..22 onto 0..1, and then onto 0.45..1. With a peak
        // of 18 and a reverse of 12: (12 - 8.5) / 13.5 ≈ 0.259, giving 0.59.
        val strength = ((min(peakMagnitude, magnitude) - PEAK_THRESHOLD) / (22.0 - PEAK_THRESHOLD))
            .coerceIn(0.0, 1.0)
        val finalStrength = (0.45 + 0.55 * strength).toFloat()
        lastHit = nowMs
        // After a hit, the detector must re-arm before another peak counts.
        resetShakeGesture()
        return finalStrength
    }

    private fun resetShakeGesture() { shakeReady = false; crossedZero = false; discardShakePair() }
    private fun discardShakePair() { quietSince = UNSET; peakTime = UNSET; peakMagnitude = 0.0 }
    /**
     * With a previous sample at 1000, a sample at 1015 is rejected and one at 1020 is accepted.
     * Rejected samples do not move the stored time.
     */
    private fun isNewSample(nowMs: Long, previous: Long): Boolean =
        nowMs >= 0L && (previous == UNSET || (nowMs >= previous && nowMs - previous >= SAMPLE_PERIOD_MS))

    private fun deadZone(angle: Double): Float {
        // Angles below 0.035 rad give 0, and full scale is reached at 0.65 rad. For example, 0.3
        // rad gives 0.265 / 0.615 ≈ 0.43.
        val magnitude = ((abs(angle) - 0.035) / 0.615).coerceIn(0.0, 1.0)
        return if (angle < 0.0) -magnitude.toFloat() else magnitude.toFloat()
    }

    companion object {
        private const val SAMPLE_PERIOD_MS = 20L
        private const val PEAK_THRESHOLD = 8.5
        private const val REARM_THRESHOLD = 3.0
        private const val REST_THRESHOLD = 1.6
        private const val REST_MS = 120L
        private const val PAIR_MIN_MS = 40L
        private const val PAIR_MAX_MS = 350L
        private const val MIN_HIT_INTERVAL_MS = 260L
        private const val UNSET = -1L
    }
}
