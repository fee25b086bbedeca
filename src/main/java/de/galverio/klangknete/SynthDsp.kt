/*
 * Generates interleaved stereo audio for up to three voices, each driven by an input with
 * position, energy, tilt and a trigger id. setTargets maps each input to per-voice targets: a
 * pitch on a pentatonic grid, brightness, pan and amplitude. It also fires bass plucks or drum
 * hits. render then advances every voice one sample at a time. It glides the current values toward
 * those targets with one-pole smoothing and sums sine-wavetable synthesis into the output buffer.
 * Both calls read and write the same Voice and Hit state without locking, so the caller has to
 * serialize them.
 */
package de.galverio.klangknete

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class SynthDsp(val sampleRate: Int = 48_000) {
    /**
     * There is one Voice per input slot, and setTargets reads inputs by index. Entries past
     * MAX_VOICES are ignored, and a missing entry fades its voice out.
     */
    private val voices = Array(MAX_VOICES) { Voice() }
    /**
     * Mix weights of the three pad timbres, indexed by Tone ordinal. render glides them toward a
     * one-hot target, so a tone switch crossfades instead of jumping.
     */
    private val toneWeights = doubleArrayOf(1.0, 0.0, 0.0)
    private var targetTone = Tone.SCHIMMER
    private var muted = false
    private var motionPhase = 0.0
    /**
     * These are per-sample one-pole coefficients from smoothing(). For example, attack at 48 kHz
     * is about 0.0023, which closes 63% of the gap to the target in 9 ms.
     */
    private val attack = smoothing(0.009)
    private val release = smoothing(0.045)
    private val glide = smoothing(0.024)
    private val timbreGlide = smoothing(0.035)
    private val pluckAttack = smoothing(0.0025)
    /**
     * This is a per-sample multiplier, not a step size: the pluck drive falls to about 37% of its
     * value after 85 ms.
     */
    private val pluckDecay = 1.0 - smoothing(0.085)
    private val hitAttack = smoothing(0.0015)

    init {
        require(sampleRate in 8_000..192_000)
    }

    /**
     * A rhythm voice held at zero by mute counts as silent even while its hits are still decaying.
     */
    val isSilent: Boolean get() = voices.all { it.amplitude == 0.0 && it.targetAmplitude == 0.0 }

    fun setTargets(inputs: List<VoiceInput>, tone: Tone = Tone.SCHIMMER, muted: Boolean = false) {
        targetTone = tone
        this.muted = muted
        for (index in voices.indices) {
            val voice = voices[index]
            val input = inputs.getOrNull(index)
            // NaN or infinite energy counts as zero, so a malformed input silences its voice.
            val energy = unit(input?.energy ?: 0f, 0.0)
            val active = input != null && energy > 0.0
            if (input != null && active) {
                val x = unit(input.x, 0.5); val y = unit(input.y, 0.5)
                val changedInstrument = voice.instrument != input.instrument
                voice.instrument = input.instrument
                // A new note starts on an instrument change, on the first active update after an
                // inactive one, or when triggerId changes while the input is held.
                val retrigger = changedInstrument || !voice.wasActive || voice.triggerId != input.triggerId
                voice.triggerId = input.triggerId
                // While muted, triggerId and wasActive are still recorded, so unmuting does not
                // replay a hit that was already seen.
                if (retrigger && !muted) when (input.instrument) {
                    Instrument.BASS -> voice.pluckDrive = 1.0
                    Instrument.RHYTHM -> triggerHit(voice, x, y, energy)
                    else -> Unit
                }
                // Number of pentatonic steps across the full y range, at five per octave: bass
                // spans 8 steps, melody 10 (two octaves), others 15 (three).
                val stepsPerOctave = when (input.instrument) {
                    Instrument.BASS -> 8; Instrument.MELODY -> 10; else -> 15
                }
                val step = ((1.0 - y) * stepsPerOctave).roundToInt().coerceIn(0, stepsPerOctave)
                // Example: melody with y = 0.25 gives step round(7.5) = 8. That yields 12 +
                // PENTATONIC[3] = 19 semitones, and 261.63 Hz × 2^(19/12) ≈ 784 Hz.
                val semitones = step / 5 * 12 + PENTATONIC[step % 5]
                val base = when (input.instrument) {
                    Instrument.BASS -> 65.406391325; Instrument.MELODY -> 261.6255653; else -> 130.81278265
                }
                // The cap keeps the fundamental far below Nyquist: 5760 Hz at 48 kHz.
                voice.targetFrequency = (base * 2.0.pow(semitones / 12.0)).coerceAtMost(sampleRate * 0.12)
                // A silent voice jumps straight to the new pitch instead of gliding audibly from
                // its previous note.
                if (voice.amplitude == 0.0) voice.frequency = voice.targetFrequency
                voice.targetColorTilt = 0.35 * signedUnit(input.tiltY)
                // Tilt shifts brightness by up to ±0.35, and through colorTilt it also tilts the
                // percussion noise filters.
                voice.targetBrightness = (x + voice.targetColorTilt).coerceIn(0.0, 1.0)
                val basePan = when (input.instrument) {
                    Instrument.BASS -> 0.44 + 0.12 * x; Instrument.RHYTHM -> 0.42 + 0.16 * x; else -> 0.32 + 0.36 * x
                }
                // tiltX moves pan by up to ±0.25 around an instrument-specific centre, and the
                // clamp keeps pan in [0, 1].
                voice.targetPan = (basePan + 0.25 * signedUnit(input.tiltX)).coerceIn(0.0, 1.0)
            }
            // An input that is missing or has zero energy keeps its last pitch, pan and
            // instrument; only its amplitude target drops.
            voice.wasActive = active
            // Rhythm voices stay audible while percussion is still ringing,
            // even after their input is gone.
            voice.targetAmplitude = when {
                muted -> 0.0
                voice.instrument == Instrument.RHYTHM -> if (voice.hasHit) 1.0 else 0.0
                else -> energy
            }
        }
    }

    /**
     * Writes frames of interleaved left/right samples into output, starting at index 0. Each frame
     * advances all smoothing, oscillators and hits by one sample.
     */
    fun render(output: FloatArray, frames: Int = output.size / 2) {
        require(frames in 0..output.size / 2)
        for (i in 0 until frames) {
            for (tone in toneWeights.indices) {
                val target = if (tone == targetTone.ordinal) 1.0 else 0.0
                toneWeights[tone] += timbreGlide * (target - toneWeights[tone])
            }
            // Slow 0.39 Hz modulation whose ±0.018-cycle wobble shifts the glass shimmer phase.
            motionPhase = wrap(motionPhase + 0.39 / sampleRate)
            val shimmerWobble = oscillator(motionPhase) * 0.018
            var left = 0.0
            var right = 0.0
            for (voice in voices) {
                val alwaysSustained = voice.instrument == Instrument.RHYTHM
                // The target is recomputed every frame because hits decay during render. It drops
                // to zero as soon as the last hit dies out.
                if (alwaysSustained) voice.targetAmplitude = if (muted || !voice.hasHit) 0.0 else 1.0
                // Rising amplitude follows the 9 ms attack, and falling amplitude follows the 45
                // ms release.
                voice.amplitude += (if (voice.targetAmplitude > voice.amplitude) attack else release) * (voice.targetAmplitude - voice.amplitude)
                if (voice.targetAmplitude == 0.0 && voice.amplitude < 0.00001) {
                    voice.amplitude = 0.0
                    // A skipped voice stops gliding and advancing its phases. A rhythm voice with
                    // a ringing hit is still processed, at zero gain if muted, so its hits keep
                    // decaying.
                    if (voice.instrument != Instrument.RHYTHM || !voice.hasHit) continue
                }
                // Pitch, brightness, pan and tilt glide toward their targets.
                voice.frequency += glide * (voice.targetFrequency - voice.frequency)
                voice.brightness += timbreGlide * (voice.targetBrightness - voice.brightness)
                voice.pan += timbreGlide * (voice.targetPan - voice.pan)
                voice.colorTilt += timbreGlide * (voice.targetColorTilt - voice.colorTilt)
                val sample = when (voice.instrument) {
                    Instrument.RHYTHM -> percussion(voice) * voice.amplitude * RHYTHM_GAIN
                    Instrument.BASS -> {
                        // The drive decays geometrically while pluckLevel chases it with a 2.5 ms
                        // rise, which softens the onset.
                        voice.pluckDrive *= pluckDecay
                        voice.pluckLevel += pluckAttack * (voice.pluckDrive - voice.pluckLevel)
                        // A fresh pluck raises pitch by up to 1.8% and boosts the upper partials;
                        // both settle as pluckLevel falls.
                        val pitch = voice.frequency * (1.0 + 0.018 * voice.pluckLevel)
                        voice.phase = wrap(voice.phase + pitch / sampleRate)
                        val upper = 0.035 + 0.065 * voice.brightness + 0.055 * voice.pluckLevel
                        val timbre = oscillator(voice.phase) * 0.78 +
                            oscillator(voice.phase * 2) * upper +
                            oscillator(voice.phase * 3) * (0.035 * voice.brightness + 0.035 * voice.pluckLevel)
                        // Gain runs from 1.0 at the pluck peak down to 0.65 once the pluck has
                        // faded.
                        val pluck = 0.65 + 0.35 * voice.pluckLevel
                        timbre * pluck * voice.amplitude * BASS_GAIN
                    }
                    Instrument.MELODY -> {
                        // A vibrato-modulated tone; two slightly detuned copies
                        // are spread to the left and right channel.
                        voice.vibratoPhase = wrap(voice.vibratoPhase + 4.6 / sampleRate)
                        // Pitch deviates by ±0.15% at 4.6 Hz.
                        val vibrato = 1.0 + 0.0015 * oscillator(voice.vibratoPhase)
                        val pitch = voice.frequency * vibrato
                        val rate = pitch / sampleRate
                        voice.phase = wrap(voice.phase + rate)
                        voice.subPhase = wrap(voice.subPhase + 0.997 * rate)
                        voice.shimmerPhase = wrap(voice.shimmerPhase + 1.003 * rate)
                        val core = oscillator(voice.phase) * 0.70 +
                            oscillator(voice.phase * 2) * (0.03 + 0.06 * voice.brightness) +
                            oscillator(voice.phase * 3) * voice.brightness * 0.025
                        val gain = voice.amplitude * MELODY_GAIN
                        left += (oscillator(voice.subPhase) * 0.12 + core) * gain * sqrt(1.0 - voice.pan)
                        right += (oscillator(voice.shimmerPhase) * 0.12 + core) * gain * sqrt(voice.pan)
                        // Skips the shared panning below, because this voice is already mixed into
                        // both channels.
                        continue
                    }
                    else -> {
                        voice.phase = wrap(voice.phase + voice.frequency / sampleRate)
                        // The soft tone is built on this sub phase, which runs one octave below
                        // the voice pitch.
                        voice.subPhase = wrap(voice.subPhase + 0.5 * (voice.frequency / sampleRate))
                        voice.shimmerPhase = wrap(voice.shimmerPhase + 2.003 * (voice.frequency / sampleRate))
                        val phase = voice.phase
                        // Glass: fundamental, a slightly detuned octave shimmer
                        // and odd partials that grow with brightness.
                        val tri = oscillator(phase) * 0.70 +
                            oscillator(voice.shimmerPhase + shimmerWobble) * (0.10 + 0.10 * voice.brightness) +
                            oscillator(phase * 3) * voice.brightness * 0.065 +
                            oscillator(phase * 5) * voice.brightness * 0.025
                        val soft = oscillator(voice.subPhase) * 0.76 + oscillator(phase) * 0.17 +
                            oscillator(phase * 2) * voice.brightness * 0.045
                        // Sparks: phase modulation that deepens with brightness.
                        val edgeDetune = 0.08 + 0.24 * voice.brightness
                        val bright = oscillator(phase + oscillator(phase * 2) * edgeDetune) * 0.83 +
                            oscillator(phase * 4) * voice.brightness * 0.07
                        // The weights keep summing to 1, because each glides by the same
                        // coefficient toward a one-hot target, so a crossfade does not scale the
                        // whole pad.
                        val pad = toneWeights[0] * tri + toneWeights[1] * soft + toneWeights[2] * bright
                        pad * voice.amplitude * VOICE_GAIN
                    }
                }
                // Equal-power pan: at pan 0.5 each side gets sqrt(0.5) ≈ 0.707 of the sample.
                left += sample * sqrt(1.0 - voice.pan); right += sample * sqrt(voice.pan)
            }
            // The hard clamp at ±MAX_PEAK bounds the summed voices.
            output[i * 2] = left.coerceIn(-MAX_PEAK, MAX_PEAK).toFloat()
            output[i * 2 + 1] = right.coerceIn(-MAX_PEAK, MAX_PEAK).toFloat()
        }
    }

    private fun triggerHit(voice: Voice, x: Double, y: Double, energy: Double) {
        // x picks the drum by thirds. Each drum has its own Hit, so kick, snare and hat can ring
        // at once on one voice.
        val hit = when { x < 1.0 / 3.0 -> voice.kick; x < 2.0 / 3.0 -> voice.snare; else -> voice.hat }
        hit.drive = energy
        hit.timbre = 1.0 - y
        // Higher y lengthens the decay: kick 75–100 ms, snare 45–65 ms, hat 14–26 ms. The time is
        // then turned into a per-sample multiplier.
        val decay = when (hit) { voice.kick -> 0.075 + 0.025 * y; voice.snare -> 0.045 + 0.020 * y; else -> 0.014 + 0.012 * y }
        hit.decay = 1.0 - smoothing(decay)
        // Hats get a brighter noise filter than kick and snare.
        val cutoff = if (hit == voice.hat) 4_000.0 + 8_000.0 * hit.timbre else 1_600.0 + 6_400.0 * hit.timbre
        // One-pole low-pass coefficient for the cutoff. For example, a hat with timbre 1 at 48 kHz
        // gets 12 kHz and a coefficient of about 0.79.
        hit.noiseFilter = 1.0 - exp(-2 * PI * cutoff / sampleRate)
        // The oscillator phase is not reset on a new hit.
    }

    private fun percussion(voice: Voice): Double {
        // drive decays geometrically and level follows it with a 1.5 ms rise. Both snap to zero
        // below 0.00001, so Hit.active turns false and the voice can fall silent.
        fun advance(hit: Hit) {
            hit.drive *= hit.decay
            hit.level += hitAttack * (hit.drive - hit.level)
            if (hit.drive < 0.00001 && hit.level < 0.00001) { hit.drive = 0.0; hit.level = 0.0 }
        }
        advance(voice.kick); advance(voice.snare); advance(voice.hat)
        val kick = voice.kick; val snare = voice.snare; val hat = voice.hat
        // Kick pitch sweeps down as drive decays: with drive 1 and timbre 0 it starts at 140 Hz
        // and settles toward 48 Hz.
        kick.phase = wrap(kick.phase + (48.0 + 20.0 * kick.timbre + 92.0 * kick.drive * kick.drive * kick.drive) / sampleRate)
        snare.phase = wrap(snare.phase + (175.0 + 70.0 * snare.timbre) / sampleRate)
        val noise = noise(voice)
        // The color tilt scales both noise filter coefficients.
        val snareF = tiltedFilter(snare.noiseFilter, voice.colorTilt)
        val hatF = tiltedFilter(hat.noiseFilter, voice.colorTilt)
        voice.snareNoise += snareF * (noise - voice.snareNoise)
        voice.hatFastNoise += hatF * (noise - voice.hatFastNoise)
        // The hat uses fast minus slow low-passed noise, a band-pass that drops the low part of
        // the noise.
        voice.hatSlowNoise += 0.15 * (noise - voice.hatSlowNoise)
        val kickSample = oscillator(kick.phase) * kick.level * 0.72
        val snareSample = (voice.snareNoise * 0.66 + oscillator(snare.phase) * 0.22 +
            oscillator(snare.phase * 1.57) * 0.12) * snare.level * 0.45
        val hatSample = (voice.hatFastNoise - voice.hatSlowNoise) * hat.level * 0.25
        return kickSample + snareSample + hatSample
    }

    private fun noise(voice: Voice): Double {
        var s = voice.noiseState; s = s xor (s shl 13); s = s xor (s ushr 17); s = s xor (s shl 5)
        // Xorshift step on a 32-bit Int. Dividing by 2^31 maps the signed state into [-1, 1), and
        // each voice advances its own state.
        voice.noiseState = s; return s.toDouble() / 2_147_483_648.0
    }
    /**
     * Coefficient of a one-pole filter whose time constant is given in seconds.
     */
    private fun smoothing(seconds: Double) = 1.0 - exp(-1.0 / (sampleRate * seconds))
    /**
     * Clamps to [0, 1]; NaN and infinities take the fallback.
     */
    private fun unit(value: Float, fallback: Double) = if (value.isFinite()) value.toDouble().coerceIn(0.0, 1.0) else fallback
    private fun signedUnit(value: Float) = if (value.isFinite()) value.toDouble().coerceIn(-1.0, 1.0) else 0.0
    /**
     * A positive tilt opens the filter and a negative one darkens it, and the clamp keeps the
     * coefficient in [0, 1].
     */
    private fun tiltedFilter(coefficient: Double, tilt: Double) = (coefficient * (1.0 + tilt)).coerceIn(0.0, 1.0)

    /**
     * Holds the state of every instrument, so phases and hit states carry over when a voice
     * changes instrument.
     */
    private class Voice {
        // Stays null until the first active input; render sends a null instrument through the pad
        // branch.
        var instrument: Instrument? = null
        var triggerId = 0L
        val kick = Hit(); val snare = Hit(); val hat = Hit()
        var noiseState = 1651710649
        var phase = 0.0; var subPhase = 0.0; var shimmerPhase = 0.0; var vibratoPhase = 0.0
        var pluckDrive = 0.0; var pluckLevel = 0.0
        var frequency = 261.625565; var targetFrequency = frequency
        var amplitude = 0.0; var targetAmplitude = 0.0
        var brightness = 0.5; var targetBrightness = 0.5
        var pan = 0.5; var targetPan = 0.5
        var colorTilt = 0.0; var targetColorTilt = 0.0
        var snareNoise = 0.0; var hatFastNoise = 0.0; var hatSlowNoise = 0.0
        var wasActive = false
        // True while any drum is still sounding; it drives the rhythm amplitude target.
        val hasHit get() = kick.active || snare.active || hat.active
    }

    private class Hit {
        var drive = 0.0; var level = 0.0; var decay = 0.0
        var timbre = 0.5; var noiseFilter = 0.5; var phase = 0.0
        val active get() = drive > 0 || level > 0
    }

    companion object {
        const val MAX_VOICES = 3
        const val MAX_PEAK = 0.60
        private const val VOICE_GAIN = 0.20
        private const val BASS_GAIN = 0.22
        private const val MELODY_GAIN = 0.19
        private const val RHYTHM_GAIN = 0.22
        private val PENTATONIC = intArrayOf(0, 2, 4, 7, 9)
        private const val TABLE_SIZE = 4096
        /**
         * The extra entry lets the interpolation read index + 1 at the last table slot.
         */
        private val SINE = DoubleArray(TABLE_SIZE + 1) { sin(it * 2.0 * PI / TABLE_SIZE) }
        private fun wrap(phase: Double) = phase - floor(phase)
        // Linearly interpolated sine wavetable lookup.
        private fun oscillator(phase: Double): Double {
            // Wrapping here lets callers pass multiples of a phase, such as phase * 3, as they
            // are.
            val p = wrap(phase) * TABLE_SIZE; val index = p.toInt(); val frac = p - index
            return SINE[index] + ((SINE[index + 1] - SINE[index]) * frac)
        }
    }
}
