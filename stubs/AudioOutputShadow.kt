// Stand-in for the device's audio output, which belongs to the host, not to this project:
// Robolectric's AudioTrack shadow has no float write, so SynthEngine's writes would fail there.
// This shadow takes them, keeps the last second that was written and paces each write to the time
// it takes to play. robolectric.properties installs it for the tests and the start.
package de.galverio.klangknete

import android.media.AudioTrack
import java.util.concurrent.locks.LockSupport
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioOutputShadow : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        synchronized(kept) {
            for (index in offset until offset + size) {
                kept[next] = data[index]
                next = (next + 1) % kept.size
            }
        }
        val frames = size / track.channelCount
        LockSupport.parkNanos(frames * 1_000_000_000L / track.sampleRate)
        return size
    }

    companion object {
        private val kept = FloatArray(96_000)
        private var next = 0

        /** The last [count] samples written, oldest first, left and right interleaved. */
        fun recent(count: Int): FloatArray = synchronized(kept) {
            FloatArray(count) { kept[(next - count + it + kept.size) % kept.size] }
        }
    }
}
