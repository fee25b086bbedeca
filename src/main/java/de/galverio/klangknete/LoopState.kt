/*
 * Enumerates loop states: empty, armed, recording, playing and paused.
 */
package de.galverio.klangknete

enum class LoopState { EMPTY, ARMED, RECORDING, PLAYING, PAUSED }
