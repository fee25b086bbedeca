/*
 * Stores an ensemble snapshot as versioned JSON in SharedPreferences and reads it back. restore
 * prefers the current key and falls back to a legacy single-loop entry, which migrateLegacy turns
 * into one melody track. decode reads back every field that encode writes. A point's coordinates
 * are present only when the event has a point. Both decode and migrateLegacy pass their result
 * through a looper before returning it.
 */
package de.galverio.klangknete

import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object BandStorage {
    const val KEY = "ensemble.v2"

    /**
     * apply updates memory at once and writes to disk in the background, so no error reaches the
     * caller.
     */
    fun save(prefs: SharedPreferences, snapshot: EnsembleSnapshot) {
        prefs.edit().putString(KEY, encode(snapshot)).apply()
    }

    fun restore(prefs: SharedPreferences): EnsembleSnapshot {
        // A stored current entry never falls through to the legacy path. If it fails to decode,
        // the raw text is copied to the recovery key and an empty snapshot is returned, so save
        // later overwrites only the main key.
        prefs.getString(KEY, null)?.let { raw ->
            return runCatching { decode(raw) }.getOrElse {
                prefs.edit().putString(KEY + ".recovery", raw).apply()
                EnsembleSnapshot()
            }
        }
        // Reached only when no current entry exists; a missing or unreadable "loop" entry also
        // gives the default empty snapshot.
        return prefs.getString("loop", null)?.let {
            runCatching { migrateLegacy(it) }.getOrNull()
        } ?: EnsembleSnapshot()
    }

    fun encode(snapshot: EnsembleSnapshot): String {
        val tracks = JSONArray()
        snapshot.tracks.forEach { track ->
            val events = JSONArray()
            track.events.forEach { event ->
                events.put(
                    JSONObject()
                        .put("t", event.timestampMs)
                        .put("hit", event.hit)
                        .apply {
                            event.point?.let { point ->
                                put("x", point.x.toDouble())
                                put("y", point.y.toDouble())
                                put("e", point.energy.toDouble())
                            }
                        },
                )
            }
            tracks.put(
                JSONObject()
                    .put("part", track.instrument.name)
                    .put("offset", track.phaseOffsetMs)
                    .put("events", events),
            )
        }
        return JSONObject()
            .put("version", 2)
            .put("duration", snapshot.durationMs)
            .put("phase", snapshot.phaseMs)
            .put("quantize", snapshot.quantize)
            .put("tracks", tracks)
            .toString()
    }

    fun decode(raw: String): EnsembleSnapshot {
        // A failed require, a missing key or an unknown instrument name in valueOf throws, which
        // restore handles. Input is capped at 1,000,000 characters, three tracks and 4096 events
        // per track, and the version must be exactly 2.
        require(raw.length <= 1_000_000)
        val document = JSONObject(raw)
        require(document.getInt("version") == 2)
        val jsonTracks = document.getJSONArray("tracks")
        require(jsonTracks.length() <= 3)
        val parsed = List(jsonTracks.length()) { trackIndex ->
            val jsonTrack = jsonTracks.getJSONObject(trackIndex)
            val jsonEvents = jsonTrack.getJSONArray("events")
            require(jsonEvents.length() <= 4096)
            val instrument = Instrument.valueOf(jsonTrack.getString("part"))
            EnsembleTrackSnapshot(
                instrument = instrument,
                phaseOffsetMs = jsonTrack.getLong("offset"),
                events = List(jsonEvents.length()) { eventIndex ->
                    val jsonEvent = jsonEvents.getJSONObject(eventIndex)
                    EnsembleEvent(
                        timestampMs = jsonEvent.getLong("t"),
                        point = point(jsonEvent),
                        hit = jsonEvent.optBoolean("hit"),
                    )
                },
            )
        }
        val candidate = EnsembleSnapshot(
            durationMs = document.getLong("duration"),
            phaseMs = document.getLong("phase"),
            quantize = document.getBoolean("quantize"),
            tracks = parsed,
        )
        // The looper's restore and snapshot serve as the check. Input is rejected if they change
        // duration, phase, quantize or the track count. Event-level changes pass through, and the
        // normalized copy is returned.
        val normalized = EnsembleLooper().apply { restore(candidate) }.snapshot()
        require(
            candidate.durationMs == normalized.durationMs &&
                candidate.phaseMs == normalized.phaseMs &&
                candidate.quantize == normalized.quantize &&
                candidate.tracks.size == normalized.tracks.size,
        )
        return normalized
    }

    fun migrateLegacy(raw: String): EnsembleSnapshot {
        require(raw.length <= 200_000)
        val document = JSONObject(raw)
        val jsonPoints = document.getJSONArray("points")
        require(jsonPoints.length() <= GestureLooper.MAX_POINTS)
        val legacy = LoopSnapshot(
            durationMs = document.getLong("duration"),
            points = List(jsonPoints.length()) { index ->
                val json = jsonPoints.getJSONObject(index)
                TimedGesturePoint(json.getLong("t"), point(json))
            },
        )
        // A null legacy snapshot means there is nothing to migrate.
        val restored = GestureLooper().apply { restore(legacy) }.snapshot() ?: return EnsembleSnapshot()
        var previousWasSound = false
        // Rescale legacy timestamps onto a 5000-slot loop; later points in the same slot win.
        val events = restored.points.associate { point ->
            val slot = (point.timestampMs * EnsembleLooper.DURATION_MS / restored.durationMs)
                .coerceIn(0L, EnsembleLooper.DURATION_MS - 1L)
            // hit marks the start of a sounding stretch: points sounding, sounding, silent,
            // sounding give true, false, false, true. The flag still advances for points later
            // overwritten in the same slot.
            val trigger = point.point != null && !previousWasSound
            previousWasSound = point.point != null
            // A point at 750 ms of a 1500 ms legacy loop lands in slot DURATION_MS / 2; anything
            // at or past the end is clamped to the last slot.
            slot to EnsembleEvent(slot, point.point, trigger)
        }.values.toList()
        return EnsembleSnapshot(
            tracks = listOf(EnsembleTrackSnapshot(Instrument.MELODY, 0L, events)),
        )
    }

    private fun point(json: JSONObject): GesturePoint? =
        if (json.has("x")) {
            // The absence of "x" means no point. Once "x" is present, "y" is required, while "e"
            // defaults to 1.0.
            GesturePoint(
                json.getDouble("x").toFloat(),
                json.getDouble("y").toFloat(),
                json.optDouble("e", 1.0).toFloat(),
            )
        } else null
}
