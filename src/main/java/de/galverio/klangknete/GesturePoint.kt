package de.galverio.klangknete

/** A position sampled from a gesture, with its energy. */
data class GesturePoint(
    val x: Float,
    val y: Float,
    val energy: Float = 1f
)
