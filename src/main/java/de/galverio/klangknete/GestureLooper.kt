/*
 * Records normalized gesture positions with timestamps, where a null entry marks a gap, and plays
 * them back as a loop with linear interpolation between entries. arm moves the looper from any
 * state to ARMED. The first non-null capture starts RECORDING. finish, reaching the maximum
 * duration or filling the buffer switches to PLAYING, and togglePlayback then moves between
 * PLAYING and PAUSED. Recording timestamps count from recordingStartedMs. The playback position
 * comes from playbackStartedMs, playbackOffsetMs and durationMs, which sample, togglePlayback and
 * finishRecording all use. snapshot copies a playing or paused loop out, and restore validates one
 * back in and leaves it paused.
 */
package de.galverio.klangknete

/** A sampled loop of gesture positions plus release energy. */
class GestureLooper {
    var state: LoopState = LoopState.EMPTY
        private set
    var durationMs: Long = 0L
        private set
    var progress: Float = 0f
        private set

    private var recordingStartedMs = 0L
    private var playbackStartedMs = 0L
    private var playbackOffsetMs = 0L
    private val points = mutableListOf<TimedGesturePoint>()

    fun arm() {
        clear()
        state = LoopState.ARMED
    }

    /**
     * A point with a non-finite component is dropped without any state change. A null point is
     * kept, and it becomes a gap entry.
     */
    fun capture(point: GesturePoint?, nowMs: Long) {
        val normalizedPoint = if (point == null) {
            null
        } else {
            normalized(point) ?: return
        }
        when (state) {
            LoopState.ARMED -> {
                // A gap cannot start a recording, so the entry at timestamp 0 always holds a
                // position.
                if (normalizedPoint == null) return
                recordingStartedMs = nowMs
                points += TimedGesturePoint(0L, normalizedPoint)
                state = LoopState.RECORDING
            }

            LoopState.RECORDING -> {
                val elapsed = elapsedSince(nowMs, recordingStartedMs)
                if (elapsed >= MAX_DURATION_MS) {
                    finishRecording(elapsed, nowMs)
                    return
                }

                val lastPoint = points.last()
                // A sample older than the last entry is ignored. This keeps timestamps ascending,
                // which the binary search in sample depends on.
                if (elapsed < lastPoint.timestampMs) return
                // During recording durationMs only grows, and progress is its share of the
                // maximum. For example, 2,000 ms gives 0.25.
                durationMs = maxOf(durationMs, elapsed)
                progress = durationMs / MAX_DURATION_MS.toFloat()

                if (elapsed == lastPoint.timestampMs) {
                    // A sample at the same time replaces the last entry, but the
                    // first entry never becomes a gap.
                    if (elapsed == 0L && normalizedPoint == null) return
                    points[points.lastIndex] = TimedGesturePoint(elapsed, normalizedPoint)
                    return
                }

                // Consecutive gaps collapse into one.
                if (lastPoint.point == null && normalizedPoint == null) return
                // Positions closer than the sample interval update the last entry
                // instead of adding one; the first entry stays as recorded.
                if (lastPoint.point != null && normalizedPoint != null &&
                    elapsed - lastPoint.timestampMs < SAMPLE_INTERVAL_MS
                ) {
                    if (lastPoint.timestampMs != 0L) {
                        // Example: with the last entry at 100 ms, a position at 105 ms (5 ms
                        // apart, under 8 ms) overwrites that entry and keeps its 100 ms timestamp.
                        points[points.lastIndex] = lastPoint.copy(point = normalizedPoint)
                    }
                    return
                }

                // A full buffer ends the recording and starts playback.
                if (points.size >= MAX_POINTS) {
                    // The point that arrives when the buffer is already full is not stored.
                    finishRecording(elapsed, nowMs)
                    return
                }
                // Appended timestamps are strictly greater than the previous one.
                points += TimedGesturePoint(elapsed, normalizedPoint)
            }

            else -> Unit
        }
    }

    /**
     * Finishing while ARMED returns to EMPTY. A very short recording still becomes a loop of at
     * least MIN_DURATION_MS, because finishRecording clamps the duration.
     */
    fun finish(nowMs: Long) {
        when (state) {
            LoopState.ARMED -> clear()
            LoopState.RECORDING -> finishRecording(elapsedSince(nowMs, recordingStartedMs), nowMs)
            else -> Unit
        }
    }

    /**
     * While recording, this only updates progress and can end the recording. It returns a position
     * only in PLAYING, from the entry at or before the loop position, interpolated toward the next
     * entry.
     */
    fun sample(nowMs: Long): GesturePoint? {
        if (state == LoopState.RECORDING) {
            val elapsed = elapsedSince(nowMs, recordingStartedMs)
            durationMs = maxOf(durationMs, elapsed).coerceAtMost(MAX_DURATION_MS)
            progress = durationMs / MAX_DURATION_MS.toFloat()
            // Reaching the maximum duration ends the recording and starts playback.
            if (elapsed >= MAX_DURATION_MS) finishRecording(elapsed, nowMs)
        }

        if (state != LoopState.PLAYING || points.isEmpty()) return null
        val position = playbackPosition(nowMs)
        // Example: position 500 in a 2,000 ms loop gives progress 0.25.
        progress = position / durationMs.toFloat()

        var low = 0
        var high = points.lastIndex
        while (low < high) {
            // The upper middle keeps low moving forward, so the loop ends at the last entry whose
            // timestamp is at or below position. Index 0 (timestamp 0) always qualifies. Example:
            // for timestamps 0, 10, 20 and position 15, low ends at 1.
            val center = (low + high + 1) / 2
            if (points[center].timestampMs <= position) low = center else high = center - 1
        }
        val from = points[low]
        // A gap in the loop yields no position.
        val fromPoint = from.point ?: return null

        // After the last entry, or before a gap, the position holds still until the loop wraps.
        val to = points.getOrNull(low + 1) ?: return fromPoint
        val toPoint = to.point ?: return fromPoint

        // The denominator is never zero because timestamps strictly ascend. Example: from 10, to
        // 20 and position 15 give alpha 0.5.
        val alpha = ((position - from.timestampMs).toFloat() / (to.timestampMs - from.timestampMs))
            .coerceIn(0f, 1f)
        return GesturePoint(
            x = lerp(fromPoint.x, toPoint.x, alpha),
            y = lerp(fromPoint.y, toPoint.y, alpha),
            energy = lerp(fromPoint.energy, toPoint.energy, alpha)
        )
    }

    fun togglePlayback(nowMs: Long) {
        when (state) {
            LoopState.PLAYING -> {
                // Pausing stores the current position as the offset. Resuming restarts the clock
                // at nowMs, so playback continues from that offset.
                playbackOffsetMs = playbackPosition(nowMs)
                progress = playbackOffsetMs / durationMs.toFloat()
                state = LoopState.PAUSED
            }

            LoopState.PAUSED -> {
                playbackStartedMs = nowMs
                state = LoopState.PLAYING
            }

            else -> Unit
        }
    }

    fun clear() {
        state = LoopState.EMPTY
        points.clear()
        durationMs = 0L
        progress = 0f
        recordingStartedMs = 0L
        playbackStartedMs = 0L
        playbackOffsetMs = 0L
    }

    /** Only a playing or paused loop can be saved; a recording in progress cannot. */
    fun snapshot(): LoopSnapshot? = if (state == LoopState.PLAYING || state == LoopState.PAUSED) {
        // The list is copied, so later recording or clearing does not change the snapshot.
        LoopSnapshot(durationMs, points.toList())
    } else {
        null
    }

    /** Restores only a complete, self-consistent loop. */
    fun restore(snapshot: LoopSnapshot) {
        clear()
        // Example: a 100 ms duration, or a first entry that is a gap, leaves the looper EMPTY
        // because of the clear above.
        val validShape = snapshot.durationMs in MIN_DURATION_MS..MAX_DURATION_MS &&
            snapshot.points.isNotEmpty() &&
            snapshot.points.size <= MAX_POINTS &&
            snapshot.points.first().timestampMs == 0L &&
            snapshot.points.first().point != null
        if (!validShape) return

        // Starting at -1 admits timestamp 0. After that, timestamps must rise strictly and stay
        // within durationMs. Any failure returns with nothing restored.
        var previous = -1L
        val restored = ArrayList<TimedGesturePoint>(snapshot.points.size)
        for (timed in snapshot.points) {
            if (timed.timestampMs <= previous || timed.timestampMs > snapshot.durationMs) return
            // Positions are normalized again and gaps are kept. A non-finite position rejects the
            // whole snapshot.
            val safe = timed.point?.let(::normalized)
            if (timed.point != null && safe == null) return
            restored += TimedGesturePoint(timed.timestampMs, safe)
            previous = timed.timestampMs
        }

        points += restored
        durationMs = snapshot.durationMs
        // A restored loop starts paused.
        state = LoopState.PAUSED
    }

    private fun finishRecording(elapsed: Long, nowMs: Long) {
        // Example: a 50 ms recording becomes a 180 ms loop.
        durationMs = maxOf(elapsed, durationMs).coerceIn(MIN_DURATION_MS, MAX_DURATION_MS)
        playbackStartedMs = nowMs
        // If recording overshot the maximum, for example ending at 8,300 ms, playback starts 300
        // ms into the loop so it stays in step with the clock.
        playbackOffsetMs = if (elapsed > MAX_DURATION_MS) (elapsed - MAX_DURATION_MS) % durationMs else 0L
        progress = playbackOffsetMs / durationMs.toFloat()
        state = LoopState.PLAYING
    }

    /**
     * Example: for a 2,000 ms loop with offset 1,500, 1,000 ms after the start gives (1,000 +
     * 1,500) % 2,000 = 500. Every path into PLAYING or PAUSED sets durationMs to at least 180, so
     * the modulo never divides by zero.
     */
    private fun playbackPosition(nowMs: Long) =
        ((elapsedSince(nowMs, playbackStartedMs) % durationMs) + playbackOffsetMs) % durationMs

    /**
     * Rejects non-finite values and clamps x, y and energy each to 0..1.
     */
    private fun normalized(point: GesturePoint): GesturePoint? {
        if (
            !point.x.isFinite() || !point.y.isFinite() || !point.energy.isFinite() ||
            Math.abs(point.x) > Float.MAX_VALUE ||
            Math.abs(point.y) > Float.MAX_VALUE ||
            Math.abs(point.energy) > Float.MAX_VALUE
        ) return null
        return GesturePoint(
            x = point.x.coerceIn(0f, 1f),
            y = point.y.coerceIn(0f, 1f),
            energy = point.energy.coerceIn(0f, 1f)
        )
    }

    /**
     * A clock before start counts as 0 elapsed. A difference that overflows to a negative value
     * saturates at Long.MAX_VALUE.
     */
    private fun elapsedSince(now: Long, start: Long) =
        if (now < start) 0L else (now - start).takeIf { it >= 0L } ?: Long.MAX_VALUE

    private fun lerp(from: Float, to: Float, alpha: Float) =
        (from + (to - from) * alpha).coerceIn(0f, 1f)

    companion object {
        const val MIN_DURATION_MS = 180L
        const val MAX_DURATION_MS = 8_000L
        const val MAX_POINTS = 2_048

        // Consecutive positions closer together than this merge into the last entry.
        private const val SAMPLE_INTERVAL_MS = 8L
    }
}
