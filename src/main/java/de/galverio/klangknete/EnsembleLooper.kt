/*
 * Records and replays one fixed-length loop per Instrument on a shared playhead driven by
 * caller-supplied timestamps. Every public call first passes its time through advanceClock, which
 * keeps the clock from moving backward and, while playing, moves phaseMs and counts wraps;
 * expireRecording then closes any take that has run a full loop. arm marks a part, the next input
 * with a point opens a Recording aligned to the current phase, and completeRecording turns it into
 * a Track whose offset puts it back at that spot in the loop. frame samples every other track at
 * the playhead, interpolating points and emitting trigger tokens, while snapshot and restore copy
 * the tracks out and back in with validation.
 */
package de.galverio.klangknete

class EnsembleLooper {
    val durationMs: Long = DURATION_MS
    val beatMs: Long = BEAT_MS

    var quantize: Boolean = true

    /**
     * One slot per Instrument, indexed by ordinal; null means that part has no loop.
     */
    private val tracks = arrayOfNulls<Track>(Instrument.entries.size)
    private var recording: Recording? = null
    var armedPart: Instrument? = null
        private set
    val recordingPart: Instrument?
        get() = recording?.part
    var isPlaying: Boolean = false
        private set
    private var phaseMs = 0L
    /**
     * Counts how often phaseMs has wrapped past durationMs while playing; with a track's offset it
     * gives the per-track cycle used in trigger tokens.
     */
    private var cycle = 0L
    /**
     * Null until the first call or after clearAll, in which case the next timestamp is taken as is
     * with no phase advance.
     */
    private var clockMs: Long? = null
    /**
     * Bumped for each stored track, so a re-recorded or restored loop yields different trigger
     * tokens even at the same cycle and event index.
     */
    private var revision = 0L
    private var cachedFrame: EnsembleFrame? = null
    /**
     * Clock, phase and cycle of the last frame, used by lastCrossedHit; the clock stays null while
     * stopped or after resetFrameHistory, which disables both the cache and catch-up.
     */
    private var previousFrameClock: Long? = null
    private var previousFramePhase = 0L
    private var previousFrameCycle = 0L

    fun hasLoop(part: Instrument): Boolean = tracks[part.ordinal] != null

    fun arm(part: Instrument, now: Long) {
        // An expired take is kept before cancelRecording drops any take still running, so arming
        // always starts from nothing.
        val clock = advanceClock(now)
        expireRecording(clock)
        cancelRecording()
        armedPart = part
    }

    fun cancelRecording() {
        recording = null
        armedPart = null
        if (tracks.all { it == null }) {
            isPlaying = false
            phaseMs = 0L
            cycle = 0L
        }
        resetFrameHistory()
    }

    fun input(
        part: Instrument,
        point: GesturePoint?,
        now: Long,
        hit: Boolean = false,
        cancelled: Boolean = false,
    ) {
        // Measured before advanceClock, which would hide a backward timestamp; such input may
        // still cancel but is never recorded.
        val regressed = clockMs?.let { now < it } ?: false
        val clock = advanceClock(now)
        if (cancelled && (recordingPart == part || armedPart == part)) {
            cancelRecording(); return
        }
        expireRecording(clock)
        if (regressed || cancelled) return
        // A null point is a release; a point with non-finite values makes the whole call ignored
        // rather than read as a release.
        val safePoint = point?.let { normalized(it) }
        if (point != null && safePoint == null) return

        // Recording begins on the first real point, not at arm time, and starts playback so the
        // phase moves during the take.
        if (armedPart == part && safePoint != null) {
            isPlaying = true
            // Only quantized RHYTHM snaps its start phase; the raw phase is kept so later triggers
            // can be snapped against the loop grid.
            val grid = part == Instrument.RHYTHM && quantize
            val start = if (grid) snapToEighth(phaseMs) else phaseMs
            recording = Recording(part, clock, phaseMs, start, grid)
            armedPart = null
            resetFrameHistory()
        }

        val take = recording ?: return
        if (take.part != part) return
        val elapsed = elapsedSince(clock, take.startedMs)
        // A new trigger is an explicit hit, the first event, or the first point after a release.
        val startsTrigger = safePoint != null && (hit || take.events.isEmpty() || take.released)
        // Example: with rawStartPhaseMs 100 and snappedStartPhaseMs 0, a trigger at elapsed 250
        // sits at phase 350, which snaps to 313, so shiftMs becomes 63 and this point and those
        // after it are stored 63 ms later.
        if (startsTrigger && take.quantized) {
            val rawStep = elapsed + take.rawStartPhaseMs
            val targetStep = snapToEighth(rawStep) - take.snappedStartPhaseMs
            take.shiftMs = targetStep - elapsed
        }
        // Clamped because a negative shift can push early events below zero.
        val timestamp = (elapsed + take.shiftMs).coerceAtLeast(0L)
        take.released = safePoint == null
        // released is updated even when the event lies past the loop end and is dropped.
        if (timestamp >= durationMs) return
        addEvent(take, EnsembleEvent(timestamp, safePoint, startsTrigger))
        // Stops one short of MAX_EVENTS so completeRecording can still append a release marker
        // within the limit restore accepts.
        if (take.events.size >= MAX_EVENTS - 1) completeRecording(clock)
    }

    fun finishRecording(now: Long) {
        val clock = advanceClock(now)
        // With no take running this only disarms.
        if (recording != null) completeRecording(clock) else armedPart = null
    }

    fun frame(now: Long): EnsembleFrame {
        val clock = advanceClock(now)
        expireRecording(clock)
        // Repeated calls at one clock return the same frame until resetFrameHistory clears it
        // after a change to takes or tracks.
        if (previousFrameClock == clock) cachedFrame?.let { return it }

        val parts = MutableList<GesturePoint?>(tracks.size) { null }
        val triggers = MutableList(tracks.size) { 0L }
        if (isPlaying) {
            Instrument.entries.forEach { part ->
                val track = tracks[part.ordinal] ?: return@forEach
                // The part being recorded stays silent rather than playing its old loop under the
                // new take.
                if (recordingPart == part) return@forEach
                // Example: phaseMs 200 with offset 4700 gives local 500, and since 200 < 4700 the
                // track is still in the cycle before the global one.
                val local = floorMod(phaseMs - track.snapshot.phaseOffsetMs, durationMs)
                val trackCycle = cycle - if (phaseMs < track.snapshot.phaseOffsetMs) 1 else 0
                val events = track.snapshot.events
                val index = eventAt(events, local)
                var eventCycle = trackCycle
                var point = interpolate(events, index, local)
                var trigger = lastHit(events, index)
                val lastFrameClock = previousFrameClock
                // In silence, if 1 to MAX_CATCHUP_MS passed since the last frame, a hit and its
                // release may both lie between frames; that hit is reported with its point so
                // short notes are not lost.
                if (point == null && lastFrameClock != null) {
                    val delta = elapsedSince(clock, lastFrameClock)
                    if (delta in 1..MAX_CATCHUP_MS) {
                        lastCrossedHit(track.snapshot, trackCycle, local)?.let {
                            trigger = it.first
                            eventCycle = it.second
                            point = events[trigger].point
                        }
                    }
                }
                parts[part.ordinal] = point
                // Zero in triggers means no trigger; tokens are at least 1.
                if (point != null && trigger >= 0) triggers[part.ordinal] = triggerToken(
                    track.revision,
                    eventCycle,
                    trigger
                )
            }
        }
        // Kept only while playing, so catch-up never spans a stop.
        previousFrameClock = clock.takeIf { isPlaying }
        previousFramePhase = phaseMs
        previousFrameCycle = cycle
        val progress = (phaseMs.toFloat() / durationMs)
        val beat = (phaseMs / beatMs).toInt()
        val recordingProgress = recording?.let {
            (elapsedSince(clock, it.startedMs).toFloat() / durationMs).coerceIn(0f, 1f)
        } ?: 0f
        return EnsembleFrame(parts, triggers, progress, beat, recordingProgress).also {
            cachedFrame = it
        }
    }

    fun togglePlayback(now: Long) {
        if (isPlaying) pause(now) else {
            val clock = advanceClock(now)
            expireRecording(clock)
            // Arming alone does not start playback; a stored loop or a running take is needed.
            if (tracks.any { it != null } || recording != null) isPlaying = true
            resetFrameHistory()
        }
    }

    fun pause(now: Long) {
        advanceClock(now)
        cancelRecording()
        isPlaying = false
        resetFrameHistory()
    }

    fun clear(part: Instrument) {
        if (recordingPart == part || armedPart == part) cancelRecording()
        tracks[part.ordinal] = null
        // With nothing left the playhead returns to the start, as in cancelRecording.
        if (tracks.all { it == null } && recording == null) {
            isPlaying = false
            phaseMs = 0L
            cycle = 0L
        }
        resetFrameHistory()
    }

    fun clearAll() {
        // Emptying tracks first lets cancelRecording stop playback and reset the phase.
        tracks.fill(null)
        cancelRecording()
        clockMs = null
    }

    fun snapshot(): EnsembleSnapshot = EnsembleSnapshot(
        durationMs = durationMs,
        phaseMs = phaseMs,
        quantize = quantize,
        tracks = tracks.mapNotNull { it?.snapshot?.copy(events = it.snapshot.events.toList()) },
    )

    /**
     * Validation runs after clearAll, so a rejected snapshot leaves the looper empty and stopped;
     * the returns inside the map lambdas leave restore itself. Each track needs one to MAX_EVENTS
     * events, a first event at 0 that is a hit with a point, and strictly rising timestamps below
     * durationMs, the shape addEvent and completeRecording produce.
     */
    fun restore(snapshot: EnsembleSnapshot) {
        clearAll()
        if (snapshot.durationMs != durationMs) return
        if (snapshot.phaseMs !in 0L until durationMs) return
        if (snapshot.tracks.size > tracks.size) return
        if (snapshot.tracks.map { it.instrument }.distinct().size != snapshot.tracks.size) return
        val restored = snapshot.tracks.map { track ->
            if (track.phaseOffsetMs !in 0L until durationMs || track.events.isEmpty() ||
                track.events.size > MAX_EVENTS || track.events.first().timestampMs != 0L ||
                track.events.first().point == null || !track.events.first().hit ||
                track.events.zipWithNext().any { (a, b) ->
                    b.timestampMs <= a.timestampMs ||
                            b.timestampMs !in 0L until durationMs
                })
                return

            // A silence marker may not start a trigger, and non-finite points reject
            // the whole snapshot; finite points are clamped into [0, 1].
            track.copy(events = track.events.map { event ->
                if (event.point == null && event.hit) return
                val point = event.point?.let { normalized(it) ?: return }
                event.copy(point = point)
            })
        }

        // isPlaying stays false here, so playback must be started with togglePlayback.
        quantize = snapshot.quantize
        phaseMs = snapshot.phaseMs
        restored.forEach { track ->
            tracks[track.instrument.ordinal] = Track(track, ++revision)
        }
    }

    private data class Track(val snapshot: EnsembleTrackSnapshot, val revision: Long)

    private data class Recording(
        val part: Instrument,
        val startedMs: Long,
        val rawStartPhaseMs: Long,
        val snappedStartPhaseMs: Long,
        val quantized: Boolean,
        val events: ArrayList<EnsembleEvent> = arrayListOf(),
        var shiftMs: Long = 0L,
        var released: Boolean = false,
    )

    /**
     * Example: phaseMs 4800 and a delta of 10200 give totalPhase 5000, so cycle grows by 2 + 1 and
     * phaseMs becomes 0.
     */
    private fun advanceClock(now: Long): Long {
        val previous = clockMs
        val clock =
            if (previous == null) now else maxOf(previous, now)
        /**
         * When stopped or on the first call only the clock moves, so the phase stays frozen.
         */
        if (isPlaying && previous != null) {
            val delta = elapsedSince(clock, previous)
            val totalPhase = phaseMs + (delta % durationMs)
            cycle += (delta / durationMs) + (totalPhase / durationMs)
            phaseMs = totalPhase % durationMs
        }
        clockMs = clock
        return clock
    }

    private fun expireRecording(now: Long) {
        val take = recording ?: return
        // Since every entry point calls this, a take ends one loop after it began even with no
        // further input.
        if (elapsedSince(now, take.startedMs) >= durationMs) completeRecording(now)
    }

    private fun completeRecording(now: Long) {
        val take = recording ?: return
        val elapsed = elapsedSince(now, take.startedMs)
        // A take still holding a point gets a release at least 1 ms after its last event: last
        // event 1200 with elapsed plus shift 1100 gives 1201. An expired take skips this, so its
        // last point holds to the loop end.
        if (elapsed < durationMs && take.events.lastOrNull()?.point != null) {
            val timestamp = maxOf(elapsed + take.shiftMs, take.events.last().timestampMs + 1L)
            if (timestamp < durationMs) take.events += EnsembleEvent(timestamp, null)
        }
        // An empty take leaves the part's existing loop untouched. The offset folds a snapped
        // start of 5000, from phase 4999, back to 0.
        if (take.events.isNotEmpty()) tracks[take.part.ordinal] = Track(
            EnsembleTrackSnapshot(
                take.part, floorMod(take.snappedStartPhaseMs, durationMs),
                take.events.toList()
            ), ++revision
        )
        recording = null
        armedPart = null
        resetFrameHistory()
    }

    private fun addEvent(take: Recording, event: EnsembleEvent) {
        val events = take.events
        // A hit removes trailing events at or after its time, so a quantized hit moved earlier
        // overwrites what it jumped over.
        if (event.hit) {
            while (events.isNotEmpty() && events.last().timestampMs >= event.timestampMs) {
                events.removeAt(events.lastIndex)
            }
        }
        // The first event is forced to time 0 and made a hit, giving each track the start restore
        // requires; a leading release is dropped.
        val last = events.lastOrNull() ?: run {
            if (event.point != null) {
                events += event.copy(timestampMs = 0L, hit = true)
            }
            return
        }
        if (last.point == null && event.point == null) return
        // Out-of-order events are dropped, except a release, which moves to 1 ms after the last
        // event so the note still ends.
        if (event.timestampMs <= last.timestampMs) {
            if (event.point == null && last.timestampMs + 1L < durationMs) events += event.copy(
                timestampMs = last.timestampMs + 1L
            )
            return
        }
        // Samples closer than SAMPLE_INTERVAL_MS replace the previous sample, thinning dense
        // input; a hit is never overwritten, so then the new sample is lost.
        if (!event.hit && event.point != null && last.point != null &&
            event.timestampMs - last.timestampMs < SAMPLE_INTERVAL_MS
        ) {
            if (!last.hit) events[events.lastIndex] = last.copy(point = event.point)
            return
        }
        events += event
    }

    private fun interpolate(events: List<EnsembleEvent>, index: Int, position: Long): GesturePoint? {
        // A release marker gives silence; a last event or a following hit holds the point instead
        // of gliding into a new strike.
        val current = events[index].point ?: return null
        val next = events.getOrNull(index + 1)?.point ?: return current
        if (events[index + 1].hit) return current
        // Example: events at 0 and 100 with position 25 give amount 0.25.
        val amount = (position - events[index].timestampMs).toFloat() /
                (events[index + 1].timestampMs - events[index].timestampMs)
        return GesturePoint(
            x = lerp(current.x, next.x, amount),
            y = lerp(current.y, next.y, amount),
            energy = lerp(current.energy, next.energy, amount),
        )
    }

    /**
     * Binary search for the last event at or before position; the upper middle keeps the loop
     * finishing when low and high are adjacent.
     */
    private fun eventAt(events: List<EnsembleEvent>, position: Long): Int {
        var low = 0
        var high = events.lastIndex
        while (low < high) {
            val middle = (low + high + 1) / 2
            if (events[middle].timestampMs <= position) low = middle else high = middle - 1
        }
        return low
    }

    /**
     * Returns -1 when no hit precedes index.
     */
    private fun lastHit(events: List<EnsembleEvent>, index: Int): Int =
        (index downTo 0).firstOrNull { events[it].hit } ?: -1

    /**
     * Searches the current track cycle and at most the one before, newest first, for a hit after
     * the previous frame's position and no later than the current one. Example: previous local
     * 4990 in cycle 2 and local 30 in cycle 3 checks hits at or before 30 in cycle 3, then hits
     * after 4990 in cycle 2.
     */
    private fun lastCrossedHit(
        track: EnsembleTrackSnapshot,
        localCycle: Long, local: Long,
    ): Pair<Int, Long>? {
        val previousLocal = floorMod(
            previousFramePhase - track.phaseOffsetMs,
            durationMs
        )
        val previousCycle = previousFrameCycle -
                if (previousFramePhase < track.phaseOffsetMs) 1L else 0L
        val firstCycle = maxOf(previousCycle, localCycle - 1L)
        for (candidateCycle in localCycle downTo firstCycle) {
            for (index in track.events.indices.reversed()) {
                val event = track.events[index]
                if (!event.hit) continue
                if (candidateCycle == localCycle && event.timestampMs > local) continue
                if (candidateCycle == previousCycle && event.timestampMs <= previousLocal) continue
                return index to candidateCycle
            }
        }
        return null
    }

    private fun resetFrameHistory() {
        previousFrameClock = null
        cachedFrame = null
    }

    private fun normalized(point: GesturePoint): GesturePoint? {
        if (!point.x.isFinite() || !point.y.isFinite() || !point.energy.isFinite()) return null
        return GesturePoint(
            x = point.x.coerceIn(0f, 1f),
            y = point.y.coerceIn(0f, 1f),
            energy = point.energy.coerceIn(0f, 1f),
        )
    }

    /**
     * Zero when now is earlier; an overflowing difference saturates at Long.MAX_VALUE.
     */
    private fun elapsedSince(now: Long, start: Long): Long =
        if (now < start) 0L else (now - start).takeIf { it >= 0L } ?: Long.MAX_VALUE

    /**
     * Rounds to the nearest half beat, rounding up to whole milliseconds: 400 gives 313, 700 gives
     * 625, 100 gives 0.
     */
    private fun snapToEighth(time: Long): Long = (
            ((time * 2 + beatMs / 2) / beatMs) * beatMs + 1
            ) / 2

    /**
     * Unlike %, stays in [0, modulus) for negatives: -300 with 5000 gives 4700.
     */
    private fun floorMod(a: Long, modulus: Long): Long = ((a % modulus) + modulus) % modulus
    private fun lerp(a: Float, b: Float, amount: Float): Float =
        (a + (b - a) * amount).coerceIn(0f, 1f)

    /**
     * Masking the sign bit keeps an overflowed value nonnegative, and the floor of 1 keeps 0 free
     * to mean no trigger.
     */
    private fun triggerToken(trackRevision: Long, cycleNumber: Long, eventIndex: Int): Long =
        ((cycleNumber * 1_000_003L + trackRevision * 2_049L + eventIndex + 1L) and Long.MAX_VALUE)
            .coerceAtLeast(1L)

    companion object {
        const val DURATION_MS = 5_000L
        const val BEAT_MS = 625L
        const val MAX_EVENTS = 2_048
        private const val SAMPLE_INTERVAL_MS = 8L
        private const val MAX_CATCHUP_MS = 100L
    }
}
