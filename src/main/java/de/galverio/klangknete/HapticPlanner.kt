/*
 * Turns each frame's voices into a haptic pulse or none. For each instrument, a PartState
 * remembers the last loop and live trigger ids, whether a live voice is held, and the melody step.
 * Only a new trigger, or for the live melody a new step, becomes a candidate. Live candidates win
 * over loop candidates. Within a group, rhythm beats bass and bass beats melody. lastPulseMs also
 * gates uiTick, and reset clears the timestamps and every part's state.
 */
package de.galverio.klangknete

import kotlin.math.roundToInt

/**
 * Decides which haptic pulse, if any, a frame of voices produces. At most one
 * pulse per frame, with a minimum interval between pulses and a longer one
 * between melody pulses.
 */
class HapticPlanner {
    private val parts = Array(Instrument.entries.size) { PartState() }
    private var lastPulseMs: Long? = null
    private var lastMelodyMs: Long? = null

    fun frame(voices: List<VoiceInput>, live: BooleanArray, nowMs: Long, allowOutput: Boolean = true): HapticPulse? {
        // Negative times are clamped so the interval comparisons stay consistent.
        val now = nowMs.coerceAtLeast(0L)
        val present = BooleanArray(parts.size)
        var hasLive = false
        var primary: HapticPulse? = null
        var background: HapticPulse? = null

        voices.forEach { voice ->
            val part = voice.instrument ?: return@forEach
            // Only the first voice of each instrument counts, and later duplicates are ignored.
            if (present[part.ordinal]) return@forEach
            present[part.ordinal] = true
            val state = parts[part.ordinal]
            // A live array shorter than the instrument list treats the missing entries as not
            // live.
            val isLive = part.ordinal in live.indices && live[part.ordinal]
            if (!voice.energy.isFinite() || voice.energy <= 0f) {
                // Silent or invalid energy ends the live hold and melody step;
                // trigger ids are kept.
                state.liveHeld = false
                state.melodyStep = null
                return@forEach
            }

            // Example: y 0.25 gives 7.5, which rounds to step 8. A non-finite y maps to 0.5, which
            // gives step 5.
            val melodyStep = ((1f - unit(voice.y)) * 10f).roundToInt()
            val candidate = if (isLive) {
                hasLive = true
                // Starting to hold, or a trigger id that differs while held, counts as an edge.
                val edge = !state.liveHeld || voice.triggerId != state.liveTrigger
                val melodyStepChanged = part == Instrument.MELODY &&
                    (state.melodyStep ?: -1) != melodyStep
                // A new trigger or, for the melody, a new step counts as a change.
                state.liveHeld = true
                state.liveTrigger = voice.triggerId
                state.melodyStep = melodyStep
                edge || melodyStepChanged
            } else {
                state.liveHeld = false
                state.melodyStep = null
                // Loop voices fire only on a trigger id not seen before. Silent frames keep the
                // stored id, so the same trigger does not fire again.
                if (voice.triggerId == state.loopTrigger) false else {
                    state.loopTrigger = voice.triggerId
                    true
                }
            }
            if (candidate) {
                val pulse = when (part) {
                    Instrument.MELODY -> HapticPulse.MELODY
                    Instrument.BASS -> HapticPulse.BASS
                    Instrument.RHYTHM -> {
                        // Thirds of x choose the drum. For example, x 0.5 gives SNARE.
                        val lane = unit(voice.x)
                        when {
                            lane < 0.33333334f -> HapticPulse.KICK
                            lane < 0.6666667f -> HapticPulse.SNARE
                            else -> HapticPulse.HAT
                        }
                    }
                }
                // A melody candidate inside 160 ms of the last melody pulse is dropped before
                // selection.
                if (pulse == HapticPulse.MELODY && !elapsed(now, lastMelodyMs, MELODY_INTERVAL_MS)) {
                    return@forEach
                }
                if (isLive) primary = prefer(primary, pulse) else background = prefer(background, pulse)
            }
        }
        // An instrument absent from this frame loses its hold and step, so its return counts as an
        // edge.
        for (index in parts.indices) if (!present[index]) {
            parts[index].liveHeld = false
            parts[index].melodyStep = null
        }

        val selected = if (hasLive) primary else background
        // When output is blocked, the part state still advances, so that frame's candidate is
        // consumed without a pulse and without updating timestamps.
        if (!allowOutput || selected == null || !elapsed(now, lastPulseMs, MIN_INTERVAL_MS)) return null
        lastPulseMs = now
        if (selected == HapticPulse.MELODY) lastMelodyMs = now
        return selected
    }

    /** UI feedback shares the minimum pulse interval with musical pulses. */
    fun uiTick(nowMs: Long): Boolean {
        val now = nowMs.coerceAtLeast(0L)
        if (!elapsed(now, lastPulseMs, MIN_INTERVAL_MS)) return false
        lastPulseMs = now
        return true
    }

    fun reset() {
        parts.forEach {
            it.loopTrigger = null
            it.liveTrigger = null
            it.liveHeld = false
            it.melodyStep = null
        }
        lastPulseMs = null
        lastMelodyMs = null
    }

    private fun prefer(current: HapticPulse?, candidate: HapticPulse): HapticPulse {
        // A higher number wins. On equal priority the strict comparison keeps the earlier voice's
        // pulse.
        if (current == null || priority(candidate) > priority(current)) return candidate
        return current
    }

    private fun priority(pulse: HapticPulse) = when (pulse) {
        HapticPulse.KICK, HapticPulse.SNARE, HapticPulse.HAT -> 3
        HapticPulse.BASS -> 2
        HapticPulse.MELODY, HapticPulse.UI -> 1
    }

    private fun unit(value: Float) =
        if (value.isFinite()) value.coerceIn(0f, 1f) else 0.5f

    /**
     * If the clock runs backwards, pulses stay blocked until now reaches the stored time plus the
     * interval.
     */
    private fun elapsed(now: Long, previous: Long?, interval: Long) =
        previous == null || (now >= previous && now - previous >= interval)

    private class PartState {
        var loopTrigger: Long? = null
        var liveTrigger: Long? = null
        var liveHeld = false
        var melodyStep: Int? = null
    }

    companion object {
        const val MIN_INTERVAL_MS = 100L
        const val MELODY_INTERVAL_MS = 160L
    }
}
