package de.galverio.klangknete

/** A gesture point with its timestamp in milliseconds. */
data class TimedGesturePoint(
    val timestampMs: Long,
    val point: GesturePoint?,
)
