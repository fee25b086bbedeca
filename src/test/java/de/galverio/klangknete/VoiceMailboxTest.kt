/*
 * Checks VoiceMailbox, which takes voice lists through publish and hands them out through poll
 * with the current time, so no attack in a burst is lost between polls. silent is what poll yields
 * when nothing sounds.
 */
package de.galverio.klangknete

import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceMailboxTest {
    private val mailbox = VoiceMailbox()
    private val silent = VoiceInput(0.5f, 0.5f, 0f)

    private fun bass(trigger: Long) = VoiceInput(0.3f, 0.6f, 1f, Instrument.BASS, trigger)
    private fun rhythm(trigger: Long) = VoiceInput(0.1f, 0.6f, 1f, Instrument.RHYTHM, trigger)
    private fun first(now: Long = 10) = mailbox.poll(now)[0]

    @Test
    fun aBurstOfAttacksReachesThePollerOneByOne() {
        mailbox.publish(listOf(bass(1)), 0)
        mailbox.publish(emptyList(), 1)
        mailbox.publish(listOf(bass(2)), 2)
        // Attacks 1 and 2 were both published between polls, yet each comes out on its own poll.
        assertEquals(1L, first().triggerId)
        assertEquals(2L, first().triggerId)
        assertEquals("the standing state stays", bass(2), first())
    }

    @Test
    fun rhythmSoundsOnlyAsAnAttackAndARepeatedTriggerIsHeardAnew() {
        mailbox.publish(listOf(rhythm(7)), 0)
        assertEquals(rhythm(7), first())
        mailbox.publish(emptyList(), 1)
        mailbox.publish(listOf(rhythm(7)), 2)
        // The repeated trigger 7 after an empty publish counts as a new attack and comes one poll
        // later.
        assertEquals("held back one poll", silent, first())
        assertEquals(rhythm(7), first())
        assertEquals(silent, first())
    }

    @Test
    fun attacksFromBeforeAMuteOrClearOrTooOldAreDropped() {
        mailbox.publish(listOf(rhythm(1)), 0)
        mailbox.setMuted(true)
        assertEquals(silent, first())
        mailbox.setMuted(false)
        assertEquals(silent, first())
        mailbox.publish(listOf(bass(2)), 0)
        mailbox.clear()
        assertEquals(silent, first())
        mailbox.publish(listOf(rhythm(3)), 0)
        // Published at 0 and polled at 300,000,000, the attack is too old and is dropped.
        assertEquals(silent, first(now = 300_000_000L))
    }
}
