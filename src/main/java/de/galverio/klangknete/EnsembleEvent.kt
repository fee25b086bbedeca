/*
 * Timed track event; a null point means silence, and hit flags a trigger.
 */
package de.galverio.klangknete

data class EnsembleEvent(
    val timestampMs: Long,
    val point: GesturePoint?,
    val hit: Boolean = false,
)
