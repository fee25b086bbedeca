/*
 * Persisted ensemble state; the defaults describe an empty, quantized loop of
 * EnsembleLooper.DURATION_MS at phase zero.
 */
package de.galverio.klangknete

data class EnsembleSnapshot(
    val durationMs: Long = EnsembleLooper.DURATION_MS,
    val phaseMs: Long = 0L,
    val quantize: Boolean = true,
    val tracks: List<EnsembleTrackSnapshot> = emptyList(),
)
