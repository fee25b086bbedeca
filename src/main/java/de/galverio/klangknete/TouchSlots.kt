/*
 * Tracks up to two touches by pointer id, each normalized into the unit square. down reuses the
 * slot an id already holds or fills the first empty slot, so a third finger is dropped. move
 * updates only known ids, and up frees the slot. voicePoints keeps slot order, so index 0 and
 * index 1 stay tied to the same finger.
 */
package de.galverio.klangknete

/**
 * Two contact slots keyed by pointer id. A new finger fills the first free slot and
 * keeps that slot until it lifts.
 */
class TouchSlots {
    private data class Contact(val id: Int, val point: GesturePoint)

    private val contacts = arrayOfNulls<Contact>(2)

    val isEmpty: Boolean
        get() = contacts.none { it != null }

    fun down(id: Int, x: Float, y: Float) {
        // Coordinates that are NaN or infinite are ignored entirely.
        val point = point(x, y) ?: return
        val existing = contacts.indexOfFirst { it?.id == id }.takeIf { it >= 0 }
        val index = existing ?: contacts.indexOfFirst { it == null }
        // When both slots are taken, index is -1 and the contact is dropped.
        if (index >= 0) contacts[index] = Contact(id, point)
    }

    fun move(id: Int, x: Float, y: Float) {
        val index = contacts.indexOfFirst { it?.id == id }
        if (index < 0) return
        // A rejected move keeps the previous point.
        val point = point(x, y) ?: return
        contacts[index] = Contact(id, point)
    }

    fun up(id: Int) {
        val index = contacts.indexOfFirst { it?.id == id }
        if (index >= 0) contacts[index] = null
    }

    fun clear() {
        contacts.fill(null)
    }

    fun activePoints(): List<GesturePoint> =
        contacts.mapNotNull { it?.point }

    /** Slot-stable voice array: an inactive slot is represented by silence. */
    fun voicePoints(): List<GesturePoint> {
        // With no fingers down, the result is an empty list rather than two silent points.
        if (isEmpty) return emptyList()
        return contacts.map { it?.point ?: SILENT }
    }

    fun pointAt(slot: Int): GesturePoint? = contacts.getOrNull(slot)?.point

    private fun point(x: Float, y: Float): GesturePoint? {
        if (x.isNaN() || y.isNaN() || x.isInfinite() || y.isInfinite()) return null
        // For example, (1.3, -0.2) becomes (1, 0).
        return GesturePoint(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
    }

    companion object {
        /**
         * Fills a free slot while the other slot still holds a finger.
         */
        private val SILENT = GesturePoint(0.5f, 0.5f, 0f)
    }
}
