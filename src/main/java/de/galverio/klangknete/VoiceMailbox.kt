package de.galverio.klangknete

import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.math.abs

/**
 * Bridges bursty bass and rhythm onsets with a continuous stream of standing voice states.
 *
 * Publishers hand over the latest voice states. Bass and rhythm attacks additionally go through a
 * small per-voice ring so that a burst does not lose its later hits, but they never replace the
 * standing state held in the latest snapshot.
 */
class VoiceMailbox(
    private val capacity: Int = 16,
    private val maxAttackAgeNanos: Long = 250_000_000L,
) {
    init {
        require(capacity in 1..256)
        require(maxAttackAgeNanos > 0L)
    }

    @Volatile private var epoch: Long = 0L
    @Volatile private var muted: Boolean = false

    private var revision: Long = 0L
    private val silent = VoiceInput(0.5f, 0.5f, 0f)
    private val emptyVoices = List(voiceCount) { silent }
    private val queues = Array(voiceCount) { AttackRing() }
    private val sourceWasActive = BooleanArray(voiceCount)
    private val sourceTriggers = LongArray(voiceCount)
    private val sourceInstruments = arrayOfNulls<Instrument>(voiceCount)

    @Volatile private var latest = Snapshot(emptyVoices, 0L)

    // The output list and per-voice attack slots are only touched by the polling thread after
    // construction. They are reused across poll() calls to avoid allocating on every call.
    private val output = ArrayList<VoiceInput>(emptyVoices)
    private val deferred = arrayOfNulls<Attack>(voiceCount)
    private val delivered = arrayOfNulls<Attack>(voiceCount)

    @Synchronized
    fun publish(inputs: List<VoiceInput>, nowNanos: Long) {
        val normalized = ArrayList<VoiceInput>(voiceCount)
        // Missing voices are padded with silent and extra inputs are ignored.
        for (i in 0 until voiceCount) normalized.add(inputs.getOrNull(i) ?: silent)
        revision += 1L
        val snapshot = Snapshot(normalized, revision)
        for (voice in 0 until voiceCount) {
            val input = snapshot.voices[voice]
            // NaN and infinite energies fail the range check and never count as active.
            val active = abs(input.energy) <= Float.MAX_VALUE && input.energy > 0f
            // An onset is a voice turning active, or a change of trigger or instrument while
            // active.
            val newTrigger = !sourceWasActive[voice] ||
                sourceTriggers[voice] != input.triggerId ||
                sourceInstruments[voice] != input.instrument
            if (!muted && active && newTrigger &&
                (input.instrument == Instrument.BASS || input.instrument == Instrument.RHYTHM)
            ) {
                queues[voice].offer(input, nowNanos, snapshot.revision, epoch)
            }
            sourceWasActive[voice] = active
            sourceTriggers[voice] = input.triggerId
            sourceInstruments[voice] = input.instrument
        }
        latest = snapshot
    }

    @Synchronized
    fun setMuted(value: Boolean) {
        if (muted == value) return
        muted = value
        // The new epoch invalidates every queued and held attack from before the change.
        epoch += 1L
    }

    @Synchronized
    fun clear() {
        // The new revision makes the empty snapshot newer than any delivered attack.
        epoch += 1L
        revision += 1L
        latest = Snapshot(emptyVoices, revision)
    }

    /**
     * Returns the standing voices of the latest snapshot with at most one fresh attack per voice
     * put in their place. Outside an attack, rhythm voices are reported as silent.
     *
     * An attack that repeats the trigger of the previous output on that voice is held back for one
     * call while the voice is silenced, so the repeat is seen as a new onset.
     *
     * The returned list is reused across calls; callers must consume it before the next poll and
     * must not modify it.
     */
    fun poll(nowNanos: Long): List<VoiceInput> {
        val generation = epoch
        val snapshot = latest
        val isMuted = muted
        for (voice in 0 until voiceCount) {
            // A held attack is taken out at once, so it is offered again at most once.
            var attack = deferred[voice].also { deferred[voice] = null }
            if (attack?.let { isCurrent(it, nowNanos, generation) } != true) attack = null
            if (!isMuted && attack == null) attack = queues[voice].poll(nowNanos, generation)
            if (isMuted) attack = null
            val previous = output[voice]
            if (attack != null) {
                if (previous.energy > 0f &&
                    previous.instrument == attack.input.instrument &&
                    previous.triggerId == attack.input.triggerId
                ) {
                    deferred[voice] = attack
                    output[voice] = silent
                } else {
                    delivered[voice] = attack
                    output[voice] = attack.input
                }
            } else {
                val pending = delivered[voice]
                val standing = if (
                    pending != null && pending.epoch == generation && snapshot.revision < pending.revision
                ) {
                    pending.input
                } else {
                    snapshot.voices[voice]
                }
                output[voice] = if (standing.instrument == Instrument.RHYTHM) silent else standing
            }
        }
        // A mute or clear during this call changed the epoch, so nothing from the old epoch is
        // reported.
        if (epoch != generation) for (voice in 0 until voiceCount) output[voice] = silent
        return output
    }

    /** An attack is current if it belongs to this epoch and is between 0 and maxAttackAgeNanos old. */
    private fun isCurrent(attack: Attack, nowNanos: Long, generation: Long): Boolean =
        attack.epoch == generation && (nowNanos - attack.timeNanos in 0L..maxAttackAgeNanos)

    private data class Attack(
        val input: VoiceInput,
        val timeNanos: Long,
        val revision: Long,
        val epoch: Long,
        val sequence: Long,
    )
    private data class Snapshot(val voices: List<VoiceInput>, val revision: Long)

    private inner class AttackRing {
        private var read = 0L
        @Volatile private var written = 0L
        private val slots = AtomicReferenceArray<Attack?>(capacity)

        fun offer(input: VoiceInput, timeNanos: Long, revision: Long, epoch: Long) {
            // Only publish() calls offer(), under its lock, so there is a single writer per ring.
            val sequence = written
            slots.set((sequence % capacity).toInt(), Attack(input, timeNanos, revision, epoch, sequence))
            // Publish the slot before making it visible to poll().
            written = sequence + 1L
        }

        fun poll(nowNanos: Long, generation: Long): Attack? {
            // At most capacity entries are examined per call, so a run of stale attacks cannot
            // stall the polling thread.
            repeat(capacity) {
                val end = written
                if (read >= end) return null
                // A reader more than capacity behind jumps to the oldest slot still held. With
                // capacity 16, written 40 and read 20, read becomes 24 and hits 20 to 23 are lost.
                if (read < end - capacity) read = end - capacity
                val sequence = read++
                val attack = slots.get((sequence % capacity).toInt())
                // A slot overwritten by a newer offer holds sequence plus capacity, so the
                // sequence check rejects it.
                if (attack != null && attack.sequence == sequence && isCurrent(attack, nowNanos, generation)) {
                    return attack
                }
            }
            return null
        }
    }

    private companion object {
        const val voiceCount = 3
    }
}
