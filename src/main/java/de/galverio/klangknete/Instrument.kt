/*
 * Lists the instruments, each carrying its display label.
 */
package de.galverio.klangknete

enum class Instrument(val label: String) { BASS("Bass"), MELODY("Melodie"), RHYTHM("Rhythmus") }
