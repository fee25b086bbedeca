/*
 * One instrument's recorded events plus its phase offset in milliseconds, as BandStorage stores
 * them.
 */
package de.galverio.klangknete

data class EnsembleTrackSnapshot(
    val instrument: Instrument,
    val phaseOffsetMs: Long,
    val events: List<EnsembleEvent>,
)
