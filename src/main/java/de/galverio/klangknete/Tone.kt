package de.galverio.klangknete

/** Selectable sound character. */
enum class Tone { SCHIMMER, SAMT, FUNKEN }
