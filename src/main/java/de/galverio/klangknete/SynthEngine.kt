/*
 * Plays stereo float PCM synthesized from the latest published voices. start requests audio focus,
 * reads the device's sample rate and burst size, builds a low-latency streaming AudioTrack and
 * launches an AudioSession thread. For each burst, that thread polls the VoiceMailbox, renders
 * through SynthDsp and writes with blocking writes. stop asks the session for a 25 ms fade, waits
 * briefly and then forces the loop out. The thread's finally block releases the track and, on the
 * main looper, clears the session and abandons focus only if that session is still current.
 */
package de.galverio.klangknete

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.Process
import kotlin.math.max

/**
 * Audio output on a dedicated thread. The gesture thread publishes voices through a
 * [VoiceMailbox]; the audio thread polls it and renders every burst.
 */
class SynthEngine(context: Context) {
    private val audioManager =
        context.applicationContext.getSystemService(AudioManager::class.java)
    private val voiceMailbox = VoiceMailbox()

    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setAcceptsDelayedFocusGain(false)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener({ change ->
            if (change < 0) {
                // Negative values are focus losses. These include ducking, because
                // setWillPauseWhenDucked(true) routes ducking to this listener, which runs on the
                // main looper.
                stop()
                errorMessage = "Ton pausiert. Berühre die Knete, um weiterzuspielen."
            }
        }, Handler(Looper.getMainLooper()))
        .build()

    /**
     * Volatile because isRunning reads it without taking the engine lock.
     */
    @Volatile private var session: AudioSession? = null
    /**
     * Read and written only under the engine monitor: in start, in stop, and in the session's
     * posted cleanup.
     */
    private var ownsFocus = false
    private var released = false

    @Volatile var errorMessage: String? = null
        private set

    /**
     * The mailbox is updated before the field; the audio thread also reads the field directly on
     * every burst.
     */
    @Volatile var muted: Boolean = false
        set(value) {
            voiceMailbox.setMuted(value)
            field = value
        }

    @Volatile var tone: Tone = Tone.SCHIMMER

    /**
     * False while a session is fading out, even though its thread is still alive.
     */
    val isRunning: Boolean get() = session?.let { !it.stopping && it.thread.isAlive } == true

    @Synchronized
    fun start() {
        // A session that is still fading out counts as alive, so calling start during the fade
        // does nothing.
        if (released || session?.thread?.isAlive == true) return
        errorMessage = null
        try {
            if (audioManager.requestAudioFocus(focusRequest) !=
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                errorMessage = "Ton ist gerade nicht verfügbar. Tippe zum erneuten Versuchen."
                return
            }
            ownsFocus = true

            // A value of "44100" is used as is; "8000", an unparsable value or a missing one falls
            // back to 48000.
            val sampleRate = audioManager
                .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                ?.toIntOrNull()
                ?.takeIf { it in 32_000..192_000 }
                ?: 48_000
            // A value of "2048" becomes 1024, "64" becomes 96, and a missing value gives 192.
            val framesPerBurst = audioManager
                .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
                ?.toIntOrNull()
                ?.coerceIn(96, 1_024)
                ?: 192
            val channelMask = AudioFormat.CHANNEL_OUT_STEREO
            val minimum = AudioTrack.getMinBufferSize(
                sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_FLOAT,
            )
            // getMinBufferSize returns a negative error code for unsupported parameters. check
            // then throws IllegalStateException, which the catch below handles.
            check(minimum > 0) { "Audio format unavailable" }
            // Room for two bursts of stereo 4-byte floats. With 192 frames that is 2*192*2*4 =
            // 3072 bytes, unless the platform minimum is larger.
            val buffer = max(minimum, 2 * framesPerBurst * 2 * 4)

            val track = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setChannelMask(channelMask)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .setBufferSizeInBytes(buffer)
                .build()
            // The track is released before throwing so that a failed track is not leaked.
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                track.release()
                error("AudioTrack initialization failed")
            }

            // The session is published before its thread starts, so stop and isRunning can see it
            // at once.
            AudioSession(track, sampleRate, framesPerBurst)
                .also {
                    this.session = it
                    it.thread.start()
                }
        } catch (error: RuntimeException) {
            // Any setup failure gives focus back, so a retry starts clean.
            errorMessage = "Der Ton konnte nicht starten. Tippe zum erneuten Versuchen."
            abandonFocus()
        }
    }

    /**
     * The timestamp uses the same nanoTime clock that the audio thread passes to poll.
     */
    fun setVoices(voices: List<VoiceInput>) {
        // Published from the producer thread; the audio thread polls the mailbox.
        voiceMailbox.publish(voices, System.nanoTime())
    }

    @Synchronized
    fun stop() {
        // Voices are cleared before the session is signalled to fade.
        voiceMailbox.clear()
        session?.let { active ->
            active.stopping = true
            // Joining is skipped when stop runs on the session's own thread, which cannot wait for
            // itself.
            if (Thread.currentThread() != active.thread) {
                try {
                    // 200 ms leaves room for the 25 ms fade plus any blocking writes still
                    // pending.
                    active.thread.join(200)
                    if (active.thread.isAlive) {
                        // The fade did not finish in time: pause the track and abort
                        // the write loop.
                        try {
                            active.track.pause()
                        } catch (_: IllegalStateException) {
                            // Already paused or finalized.
                        }
                        active.abort = true
                        active.thread.interrupt()
                    }
                } catch (_: InterruptedException) {
                    // If the caller is interrupted while waiting, the loop is aborted and the
                    // caller's interrupt status is restored.
                    active.abort = true
                    Thread.currentThread().interrupt()
                }
            }
        }
        // Focus is given up right away; the session field stays set until the audio thread's
        // posted cleanup clears it.
        abandonFocus()
    }

    @Synchronized
    fun release() {
        // Once set, it makes every later start return immediately.
        released = true
        stop()
    }

    private fun abandonFocus() {
        if (ownsFocus) {
            audioManager.abandonAudioFocusRequest(focusRequest)
            ownsFocus = false
        }
    }

    private inner class AudioSession(
        val track: AudioTrack,
        val sampleRate: Int,
        val burst: Int,
    ) {
        /**
         * One thread per session, started only by start.
         */
        val thread = Thread({ runAudio() }, "Klangknete-Audio")

        // Lifecycle flags are written by the UI/engine thread and read by this audio
        // thread; @Volatile guarantees the flag propagates (synchronized only guards
        // session publication, and a plain flag could otherwise be observed stale).
        @Volatile var stopping = false
        @Volatile var abort = false

        private fun runAudio() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                val dsp = SynthDsp(sampleRate)
                val interleavedSamples = FloatArray(burst * 2)
                // For example, 48000 * 0.025 gives 1200 frames of fade; the counter below counts
                // frames.
                val fadeSamples = (sampleRate * 0.025).toInt()
                var remainingFadeSamples = fadeSamples
                track.play()
                while (!abort) {
                    // Targets, tone and mute are refreshed on every burst, so changes take effect
                    // within one burst.
                    dsp.setTargets(voiceMailbox.poll(System.nanoTime()), tone, muted)
                    dsp.render(interleavedSamples)

                    if (stopping) {
                        for (frame in 0 until burst) {
                            // Gain falls linearly per frame from 1 to 0 and is clamped at 0. With
                            // 1200 fade frames and 192-frame bursts, the fade spans 7 bursts, and
                            // the rest of the last burst is silent.
                            val gain = remainingFadeSamples.coerceAtLeast(0).toFloat() / fadeSamples
                            interleavedSamples[2 * frame] *= gain
                            interleavedSamples[2 * frame + 1] *= gain
                            remainingFadeSamples -= 1
                        }
                    }
                    var offset = 0
                    // Loops over partial writes; the float overload counts its offset and length
                    // in floats.
                    while (offset < interleavedSamples.size && !abort) {
                        val written = track.write(
                            interleavedSamples,
                            offset,
                            interleavedSamples.size - offset,
                            AudioTrack.WRITE_BLOCKING,
                        )
                        when {
                            // A result of zero or less throws, and the catch below turns it into
                            // an error message.
                            written > 0 -> offset += written
                            else -> error("Audio output failed: $written")
                        }
                    }

                    // The loop exits only after the burst that reaches zero gain has been written.
                    if (stopping && remainingFadeSamples <= 0) break
                }
            } catch (_: RuntimeException) {
                // Failures that happen while stopping are not reported to the user.
                if (!stopping) {
                    errorMessage = "Ton unterbrochen. Tippe zum erneuten Versuchen."
                }
            } finally {
                // Makes isRunning false before teardown begins.
                stopping = true
                try {
                    track.stop()
                } catch (_: IllegalStateException) {
                    // Track was not successfully started or was already finalized.
                }
                track.release()
                // The identity check keeps this cleanup from clearing a newer session that started
                // after this thread ended.
                Handler(Looper.getMainLooper()).post {
                    synchronized(this@SynthEngine) {
                        if (session == this) {
                            session = null
                            abandonFocus()
                        }
                    }
                }
            }
        }
    }
}
