/*
 * Checks that BandStorage round-trips a band and converts the older single-loop entry into a
 * melody track on the five-second loop. It also checks that a stored band that cannot be read or
 * fails the looper's checks is copied to KEY plus ".recovery" while an empty band is returned. All
 * of this runs against a separate "test" preferences file.
 */
package de.galverio.klangknete

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BandStorageTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)

    @Test
    fun aSavedBandComesBackAsItWas() {
        val band = EnsembleSnapshot(
            phaseMs = 1_234,
            quantize = false,
            tracks = listOf(
                EnsembleTrackSnapshot(Instrument.RHYTHM, 313, listOf(EnsembleEvent(0, GesturePoint(0.1f, 0.9f, 0.5f), true), EnsembleEvent(40, null))),
                EnsembleTrackSnapshot(Instrument.BASS, 0, listOf(EnsembleEvent(0, GesturePoint(0.3f, 0.7f), true))),
            ),
        )
        BandStorage.save(prefs, band)
        // Restore returns tracks in enum order (BASS before RHYTHM), not in the order they were
        // saved.
        assertEquals(band.copy(tracks = band.tracks.sortedBy { it.instrument }), BandStorage.restore(prefs))
    }

    @Test
    fun anOlderSingleLoopBecomesTheMelodyOnTheFiveSecondLoop() {
        // The old loop is 1000 ms long and is stretched to 5000, so times scale by 5: 500 becomes
        // 2500 and 600 becomes 3000. A point without coordinates becomes a release (null, no hit).
        // A point with coordinates becomes a hit, with the default energy where "e" is missing.
        prefs.edit().putString(
            "loop",
            """{"duration":1000,"points":[{"t":0,"x":0.2,"y":0.3},{"t":500},{"t":600,"x":0.4,"y":0.5,"e":0.5}]}""",
        ).commit()
        val track = BandStorage.restore(prefs).tracks.single()
        assertEquals(Instrument.MELODY, track.instrument)
        assertEquals(
            listOf(
                EnsembleEvent(0, GesturePoint(0.2f, 0.3f), true),
                EnsembleEvent(2_500, null, false),
                EnsembleEvent(3_000, GesturePoint(0.4f, 0.5f, 0.5f), true),
            ),
            track.events,
        )
    }

    @Test
    fun anUnreadableBandIsSetAsideAndTheBandStartsEmpty() {
        // Encodes fine but has a phase past the loop, so it is rejected only after parsing. Both
        // the malformed text and this snapshot must land in recovery unchanged.
        val rejected = BandStorage.encode(EnsembleSnapshot(phaseMs = 7_000))
        listOf("{not json", rejected).forEach { raw ->
            prefs.edit().putString(BandStorage.KEY, raw).commit()
            assertEquals(EnsembleSnapshot(), BandStorage.restore(prefs))
            assertEquals(raw, prefs.getString(BandStorage.KEY + ".recovery", null))
        }
        // An old loop with no points restores empty without a recovery copy, so it does not count
        // as broken. clear() first removes the earlier recovery entry.
        prefs.edit().clear().putString("loop", """{"duration":50,"points":[]}""").commit()
        assertEquals(EnsembleSnapshot(), BandStorage.restore(prefs))
        assertNull(prefs.getString(BandStorage.KEY + ".recovery", null))
    }
}
