package de.galverio.klangknete

/**
 * durationMs is the loop length; points are the timed gesture samples.
 */
internal data class LoopSnapshot(val durationMs: Long, val points: List<TimedGesturePoint>)
