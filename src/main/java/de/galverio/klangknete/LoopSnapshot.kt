/*
 * Holds a loop's length in milliseconds with its timed points.
 */
package de.galverio.klangknete

data class LoopSnapshot(val durationMs: Long, val points: List<TimedGesturePoint>)
