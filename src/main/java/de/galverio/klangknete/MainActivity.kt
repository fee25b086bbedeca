/*
 * Builds the whole screen in code over a full-screen blob and turns touches, shakes and the
 * recorded band into one set of synth voices per display frame. gesture and shake only store
 * state: touch points, onset flags, trigger ids and a pending shake voice. frame then consumes and
 * resets that state, lets the looper record or play back, lays live input over the band's voices,
 * and pushes the result to the engine, haptics and the on-screen indicators. Each control tap runs
 * its action, then a haptic tick and shake hold, then (for buttons) refresh. onResume starts
 * sound, rendering and sensors; onPause stops them and saves the band.
 */
package de.galverio.klangknete

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

/** Builds the views in code and joins the blob, the synth, the band, haptics and motion. */
class MainActivity : Activity() {
    /**
     * The band lives as long as the activity: it is restored in onCreate and saved on every
     * onPause.
     */
    private val looper = EnsembleLooper()
    private lateinit var engine: SynthEngine
    private lateinit var blob: BlobView
    private lateinit var beat: BeatView
    private lateinit var haptics: HapticsController
    private lateinit var motion: MotionController
    private lateinit var hint: TextView
    private lateinit var motionHint: TextView
    private lateinit var progress: ProgressBar
    private lateinit var mute: IconButton
    private lateinit var transport: IconButton
    private lateinit var tilt: Switch
    private lateinit var shaker: Switch
    private lateinit var quantize: Switch
    /**
     * Filled in enum order, and mutableMapOf keeps insertion order, so the button rows show parts
     * and tones in enum order.
     */
    private val parts = mutableMapOf<Instrument, Button>()
    private val tones = mutableMapOf<Tone, Button>()

    /**
     * True between onResume and onPause. gesture, the accessible play and startMotion check it, so
     * they start no engine or sensors while paused.
     */
    private var resumed = false
    /**
     * Latest points by finger slot, as gesture received them. Cleared on pause so a finger held
     * across a pause does not sound after resume.
     */
    private var touch: List<GesturePoint> = emptyList()
    /**
     * One trigger id per finger slot. gesture indexes it by slot, so it expects at most two
     * points.
     */
    private val touchTriggers = LongArray(2)
    /**
     * Every onset (finger down, shake, accessible play) takes the next value, so a voice whose
     * trigger differs from the last frame's is a new strike.
     */
    private var nextTrigger = 0L
    /**
     * Set by gesture between frames and reset by frame once the looper has seen it, so each onset
     * or cancel reaches the looper exactly once. touchCancelled is OR-ed in, so a later gesture
     * before the frame cannot clear a cancel.
     */
    private var newTouch = false
    private var touchCancelled = false
    /**
     * A shake's rhythm voice: played in the next frame only, then dropped.
     */
    private var shakeVoice: VoiceInput? = null
    /**
     * The accessible play sounds the chosen part until this uptime, SAMPLE_MS after the action,
     * with sampleTrigger as its onset.
     */
    private var sampleUntil = 0L
    private var sampleTrigger = 0L
    /**
     * The chosen part's band trigger from the last frame. The blob strikes only when it changes to
     * a new non-zero value.
     */
    private var struck = 0L
    /**
     * The error last written to the hint, so the hint (and any help text in it) is replaced only
     * when the error changes.
     */
    private var shownError: String? = null

    /**
     * Read on each use. The tests open this same file name to check the saved band.
     */
    private val prefs get() = getSharedPreferences("klangknete", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = SynthEngine(this)
        motion = MotionController(this)
        blob = BlobView(this).apply { id = R.id.blob_surface }
        // Created after blob, which it is handed.
        haptics = HapticsController(this, blob)
        beat = BeatView(this)
        hint = TextView(this).apply { id = R.id.hint_text; setTextColor(TEXT); setPadding(dp(12), 0, dp(12), 0) }
        motionHint = TextView(this).apply { id = R.id.motion_hint; setTextColor(TEXT) }
        // A max of 1000 matches frame, which scales the take's progress fraction by 1000. Hidden
        // until a part is armed or recording.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            id = R.id.loop_progress; max = 1000; visibility = View.INVISIBLE
        }
        mute = iconButton(R.id.mute_button, Icon.SOUND, "Ton an oder aus") { engine.muted = !engine.muted }
        transport = iconButton(R.id.transport_button, Icon.PLAY, "Band abspielen oder anhalten") {
            looper.togglePlayback(SystemClock.uptimeMillis())
        }
        Instrument.entries.forEach { part ->
            val id = when (part) { Instrument.BASS -> R.id.part_bass; Instrument.MELODY -> R.id.part_melody; Instrument.RHYTHM -> R.id.part_rhythm }
            // The chosen part again chooses no part: the blob then plays the pad.
            parts[part] = button(id, part.label) { blob.instrument = part.takeIf { blob.instrument != it } }
        }
        Tone.entries.forEach { tone ->
            val id = when (tone) { Tone.SCHIMMER -> R.id.tone_schimmer; Tone.SAMT -> R.id.tone_samt; Tone.FUNKEN -> R.id.tone_funken }
            // The label is the enum name with only its first letter upper-case, so SCHIMMER reads
            // Schimmer.
            tones[tone] = button(id, tone.name.lowercase().replaceFirstChar { it.uppercase() }) { engine.tone = tone }
        }
        // Both motion switches restart the controller with both current states, so toggling one
        // keeps the other's setting.
        tilt = switch(R.id.tilt_switch, "Kippen") { startMotion() }
        shaker = switch(R.id.shaker_switch, "Schütteln") { startMotion() }
        quantize = switch(R.id.quantize_switch, getString(R.string.quantize_rhythm)) { looper.quantize = it }
        // Setting isChecked after the listener is attached runs the listener, so haptics start
        // enabled. The panel starts GONE.
        val feelPanel = column(
            switch(R.id.haptics_switch, "Vibration") { haptics.enabled = it }.apply { isChecked = true },
            tilt, shaker, quantize,
            button(R.id.recenter_button, "Neigung nullen") { motion.recenter() },
            motionHint,
        ).apply { id = R.id.feel_panel; visibility = View.GONE; setBackgroundColor(PANEL) }

        blob.onGesture = ::gesture
        blob.onFrame = ::frame
        // Opens a SAMPLE_MS window with a fresh onset, which frame plays on the chosen part. Like
        // a touch, it also restarts an engine stopped by an audio error.
        blob.onAccessiblePlay = {
            sampleUntil = SystemClock.uptimeMillis() + SAMPLE_MS
            sampleTrigger = ++nextTrigger
            if (resumed && !engine.isRunning) engine.start()
        }
        motion.onShake = ::shake
        // Restores before the quantize switch is set from the looper. Changing isChecked runs the
        // listener, which writes the same value back.
        looper.restore(BandStorage.restore(prefs))
        quantize.isChecked = looper.quantize

        // Top strip: part buttons, tone buttons, mute/help/feel, then the hint line that shows
        // help and audio errors.
        val top = column(
            row(*parts.values.toTypedArray()),
            row(*tones.values.toTypedArray()),
            row(
                mute,
                iconButton(R.id.help_button, Icon.INFO, "Hilfe") { hint.text = HELP },
                button(R.id.feel_button, "Gefühl") {
                    // Toggles between VISIBLE and GONE, so a hidden panel takes no space above the
                    // beat strip.
                    feelPanel.visibility = if (feelPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                },
            ),
            hint,
        )
        // Bottom strip: the optional feel panel, a 20 dp beat view, then the take and transport
        // row.
        val bottom = column(
            feelPanel,
            beat.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(20)) },
            row(
                button(R.id.loop_button, "Aufnehmen") {
                    val now = SystemClock.uptimeMillis()
                    // A tap while armed or recording ends the take or disarms it. Otherwise it
                    // arms the chosen part, and with no part chosen it does nothing.
                    if (looper.armedPart != null || looper.recordingPart != null) looper.finishRecording(now)
                    else blob.instrument?.let { looper.arm(it, now) }
                },
                progress.apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) },
                transport,
                button(R.id.undo_button, "Rückgängig") { blob.instrument?.let { looper.clear(it) } },
                iconButton(R.id.reset_button, Icon.RESET, "Band löschen") {
                    // Clears every part, not only the chosen one, and resets the blob's shape.
                    looper.clearAll()
                    blob.resetShape()
                },
            ),
        )
        // The blob fills the frame, and the two strips lie over its top and bottom edges.
        setContentView(FrameLayout(this).apply {
            addView(blob, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(top, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
            addView(bottom, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        })
        // Sets the initial colours and icons, since no tap has run refresh yet.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Started on every resume, because onPause stops it.
        engine.start()
        blob.resumeRendering()
        haptics.active = true
        startMotion()
    }

    override fun onPause() {
        resumed = false
        engine.stop()
        blob.pauseRendering()
        touch = emptyList()
        haptics.active = false
        motion.stop()
        // The band is saved on every pause, and that saved band is what a restart restores.
        BandStorage.save(prefs, looper.snapshot())
        super.onPause()
    }

    override fun onDestroy() {
        engine.release()
        super.onDestroy()
    }

    /**
     * A slot whose energy rises above zero, from zero or from no previous point, is a new onset
     * and takes a fresh trigger. With one finger down, a second finger has no previous point in
     * slot 1, so only slot 1 gets a new trigger.
     */
    private fun gesture(points: List<GesturePoint>, cancelled: Boolean) {
        points.forEachIndexed { slot, point ->
            if (point.energy > 0f && (touch.getOrNull(slot)?.energy ?: 0f) <= 0f) {
                touchTriggers[slot] = ++nextTrigger
                newTouch = true
            }
        }
        touch = points
        touchCancelled = touchCancelled || cancelled
        // Every gesture holds shakes back for SHAKE_HOLD_MS, so the jolt of touching the screen
        // does not strike.
        motion.suppressShakeUntil(SystemClock.uptimeMillis() + SHAKE_HOLD_MS)
        // After an audio error, the next touch starts the engine again.
        if (newTouch && resumed && !engine.isRunning) engine.start()
    }

    /**
     * Builds a rhythm voice at SHAKE_X, mid height, with the given strength and a fresh onset, for
     * frame to play. Only a running rhythm take records it, as a hit; a take that is merely armed
     * does not.
     */
    private fun shake(strength: Float) {
        val now = SystemClock.uptimeMillis()
        val point = GesturePoint(SHAKE_X, 0.5f, strength)
        shakeVoice = voice(point, Instrument.RHYTHM, ++nextTrigger)
        if (looper.recordingPart == Instrument.RHYTHM) looper.input(Instrument.RHYTHM, point, now, hit = true)
        blob.strike()
    }

    private fun frame(now: Long) {
        val part = blob.instrument
        // Only the armed or recording part takes input, and only its first finger with energy. A
        // null point tells the looper that nothing touches.
        if (part != null && (looper.armedPart == part || looper.recordingPart == part)) {
            looper.input(part, touch.firstOrNull { it.energy > 0f }, now, newTouch, touchCancelled)
        }
        // Cleared here so each onset or cancel reaches the looper once.
        newTouch = false
        touchCancelled = false
        val band = looper.frame(now)
        // All slots start silent. The band then fills slot i with the voice for
        // Instrument.entries[i].
        val voices = MutableList(SynthDsp.MAX_VOICES) { SILENT }
        band.points.forEachIndexed { index, point ->
            if (point != null) voices[index] = voice(point, Instrument.entries[index], band.triggers[index])
        }
        // Live fingers win over the band: the first takes the chosen part's voice, the second the next.
        val live = BooleanArray(Instrument.entries.size)
        // With no part chosen, the first finger takes slot 0 and plays the pad (null instrument).
        val first = part?.ordinal ?: 0
        touch.forEachIndexed { slot, point ->
            if (point.energy <= 0f) return@forEachIndexed
            // The second finger takes the next slot, wrapping by the voice count, and plays the
            // same part. Only the chosen part is marked live for haptics.
            voices[(first + slot) % voices.size] = voice(point, part, touchTriggers[slot])
            part?.let { live[it.ordinal] = true }
        }
        // The accessible sample plays at a fixed point and overrides whatever the chosen part's
        // slot held.
        if (now < sampleUntil) voices[first] = voice(GesturePoint(0.5f, 0.4f), part, sampleTrigger)
        // Applied last, so a shake wins over a finger or band voice in the rhythm slot.
        shakeVoice?.let { voices[Instrument.RHYTHM.ordinal] = it }
        shakeVoice = null
        engine.setVoices(voices)
        haptics.frame(voices, live, now)

        beat.phase = band.phase
        beat.playing = looper.isPlaying
        beat.invalidate()
        // 1 when phase times 8 equals band.beat, falling as the phase moves on; 0 while the band
        // is stopped.
        blob.pulse = if (looper.isPlaying) 1f - (band.phase * 8f - band.beat) else 0f
        blob.ghost = part?.let { band.points[it.ordinal] }
        // 0 means the chosen part has no band voice, and it never strikes.
        val trigger = part?.let { band.triggers[it.ordinal] } ?: 0L
        if (trigger != 0L && trigger != struck) blob.strike()
        struck = trigger
        val taking = looper.armedPart != null || looper.recordingPart != null
        progress.visibility = if (taking) View.VISIBLE else View.INVISIBLE
        progress.progress = (band.recordingProgress * 1000).toInt()
        val error = engine.errorMessage
        // When an error clears, the hint is left empty.
        if (error != shownError) hint.text = error ?: ""
        shownError = error
        // A take that starts, or a part cleared, changes playback without a tap on the transport.
        show(transport, if (looper.isPlaying) Icon.PAUSE else Icon.PLAY)
    }

    private fun refresh() {
        // A chosen part shows its own colour; with none, the blob shows the tone that plays.
        if (blob.instrument == null) blob.tone = engine.tone
        parts.forEach { (part, view) -> view.setTextColor(if (blob.instrument == part) CHOSEN else TEXT) }
        tones.forEach { (tone, view) -> view.setTextColor(if (engine.tone == tone) CHOSEN else TEXT) }
        show(mute, if (engine.muted) Icon.MUTED else Icon.SOUND)
        show(transport, if (looper.isPlaying) Icon.PAUSE else Icon.PLAY)
    }

    /**
     * Skips the redraw when the icon is unchanged, since frame calls this every frame.
     */
    private fun show(button: IconButton, icon: Icon) {
        if (button.icon == icon) return
        button.icon = icon
        button.invalidate()
    }

    /**
     * Every voice carries the current tilt, band voices as well as live ones.
     */
    private fun voice(point: GesturePoint, instrument: Instrument?, trigger: Long) =
        VoiceInput(point.x, point.y, point.energy, instrument, trigger, motion.tiltX, motion.tiltY)

    /**
     * Starts sensors only while resumed, but always rewrites the hint: one line per missing
     * sensor, empty when both are present.
     */
    private fun startMotion() {
        if (resumed) motion.start(tilt.isChecked, shaker.isChecked)
        motionHint.text = listOfNotNull(
            "Kein Lagesensor: Kippen ist hier nicht möglich.".takeUnless { motion.tiltAvailable },
            "Kein Beschleunigungssensor: Schütteln ist hier nicht möglich.".takeUnless { motion.shakeAvailable },
        ).joinToString("\n")
    }

    /**
     * A control tap gives a haptic tick and holds shakes back, so handling the phone does not strike.
     * It runs after the control's action, since restarting motion clears the hold.
     */
    private fun tap() {
        haptics.uiTick()
        motion.suppressShakeUntil(SystemClock.uptimeMillis() + SHAKE_HOLD_MS)
    }

    private fun button(id: Int, label: String, onClick: () -> Unit) = Button(this).apply {
        this.id = id
        text = label
        isAllCaps = false
        // refresh runs after the action, so colours and icons show the new state.
        setOnClickListener { onClick(); tap(); refresh() }
    }

    private fun iconButton(id: Int, icon: Icon, label: String, onClick: () -> Unit) = IconButton(this, icon).apply {
        this.id = id
        contentDescription = label
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        setOnClickListener { onClick(); tap(); refresh() }
    }

    private fun switch(id: Int, label: String, onChange: (Boolean) -> Unit) = Switch(this).apply {
        this.id = id
        text = label
        setTextColor(TEXT)
        // No refresh here, since no switch changes what refresh shows.
        setOnCheckedChangeListener { _, on -> onChange(on); tap() }
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
        views.forEach { addView(it) }
    }

    /**
     * Truncates: at density 2.75, 48 dp gives 132 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Zero energy at the centre: the value of every slot no one plays.
        val SILENT = VoiceInput(0.5f, 0.5f, 0f)
        val TEXT = Color.rgb(201, 224, 216)
        val CHOSEN = Color.rgb(255, 214, 102)
        val PANEL = Color.rgb(8, 21, 24)
        // Also the hold after each control tap. The feel tests wait this long before a shake
        // counts.
        const val SHAKE_HOLD_MS = 400L
        const val SAMPLE_MS = 350L
        /** A shake strikes the rhythm part's hat lane, the right third of the blob. */
        const val SHAKE_X = 0.85f
        const val HELP = "Berühre die Knete und ziehe: nach oben klingt es höher, zur Seite ändert sich die " +
            "Klangfarbe. Zwei Finger spielen zusammen. Wähle Bass, Melodie oder Rhythmus, tippe auf " +
            "„Aufnehmen“ und spiele fünf Sekunden lang; ▶ spielt die Band ab."
    }
}
