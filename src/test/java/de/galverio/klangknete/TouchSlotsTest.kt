/*
 * Checks that TouchSlots keeps each pointer in its slot, clamps moves and reuses a freed slot.
 */
package de.galverio.klangknete

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TouchSlotsTest {
    private val slots = TouchSlots()

    @Test
    fun aFingerKeepsItsSlotAsOthersComeAndGo() {
        slots.down(10, 0.1f, 0.2f)
        slots.down(11, 0.3f, 0.4f)
        slots.down(12, 0.5f, 0.5f)
        slots.up(10)
        slots.move(11, 2f, Float.NaN)
        slots.move(11, 2f, -1f)
        assertEquals(listOf(GesturePoint(0.5f, 0.5f, 0f), GesturePoint(1f, 0f)), slots.voicePoints())
        slots.down(13, 0.7f, 0.7f)
        // Pointer 13 takes slot 0, which pointer 10 left free when it was lifted.
        assertEquals(GesturePoint(0.7f, 0.7f), slots.pointAt(0))
        slots.clear()
        assertTrue(slots.voicePoints().isEmpty())
    }
}
