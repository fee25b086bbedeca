/*
 * Render state: optional points, trigger times, loop phase, beat index and recording progress.
 */
package de.galverio.klangknete

data class EnsembleFrame(
    val points: List<GesturePoint?>,
    val triggers: List<Long>,
    val phase: Float,
    val beat: Int,
    val recordingProgress: Float,
)
