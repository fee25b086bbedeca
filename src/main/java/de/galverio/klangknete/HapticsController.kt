/*
 * Connects HapticPlanner to the device vibrator. frame lets the planner produce output only when
 * haptics are enabled and active and the view is shown, focused and allows haptic feedback, then
 * plays the predefined effect mapped to the chosen pulse. uiTick goes through the same planner, so
 * interface ticks and musical pulses share its minimum interval. Switching enabled or active off
 * cancels vibration and resets the planner.
 */
package de.galverio.klangknete

import android.content.Context
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.View

class HapticsController(context: Context, private val view: View) {
    private val resolver = context.contentResolver
    /**
     * Uses VibratorManager's default vibrator when available and otherwise the Vibrator service.
     * It may be null.
     */
    private val vibrator = context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        ?: context.getSystemService(Vibrator::class.java)
    private val planner = HapticPlanner()
    private val attributes = VibrationAttributes.Builder()
        .setUsage(VibrationAttributes.USAGE_TOUCH)
        .build()
    /**
     * Builds one predefined effect per pulse, once, and reuses it.
     */
    private val effects = HapticPulse.entries.associateWith { pulse ->
        VibrationEffect.createPredefined(
            when (pulse) {
                HapticPulse.KICK -> VibrationEffect.EFFECT_HEAVY_CLICK
                HapticPulse.BASS, HapticPulse.SNARE -> VibrationEffect.EFFECT_CLICK
                HapticPulse.MELODY, HapticPulse.HAT, HapticPulse.UI -> VibrationEffect.EFFECT_TICK
            }
        )
    }

    var enabled = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) stop()
        }
    var active = false
        set(value) {
            if (field == value) return
            field = value
            if (!value) stop()
        }

    fun frame(voices: List<VoiceInput>, live: BooleanArray, nowMs: Long): Boolean {
        val pulse = planner.frame(
            voices, live, nowMs,
            enabled && active && view.isShown && view.hasWindowFocus() && view.isHapticFeedbackEnabled
        ) ?: return false
        return emit(pulse)
    }

    /**
     * Because of short-circuiting, the planner's pulse time advances only when output is allowed.
     */
    fun uiTick(): Boolean = allows() && planner.uiTick(SystemClock.uptimeMillis()) && emit(HapticPulse.UI)

    fun stop() {
        vibrator?.cancel()
        planner.reset()
    }

    private fun allows(): Boolean =
        enabled && active && view.isShown && view.hasWindowFocus() &&
            view.isHapticFeedbackEnabled &&
            vibrator?.hasVibrator() == true &&
            try {
                // A missing setting counts as enabled, and a SecurityException counts as
                // disallowed.
                Settings.System.getInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0
            } catch (_: SecurityException) {
                false
            }

    private fun emit(pulse: HapticPulse): Boolean {
        // This check adds the vibrator presence and the system setting, which frame's planner gate
        // does not cover.
        if (!allows()) return false
        return try {
            vibrator?.vibrate(effects.getValue(pulse), attributes)
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
