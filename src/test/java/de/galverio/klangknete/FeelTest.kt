/*
 * Checks the feel controls on the running app: the panel toggle, haptic pulses through the shadow
 * vibrator, panning by tilt, shakes, a shake inside a rhythm take, and the hint for missing
 * sensors. Sensors are simulated through Robolectric's SensorManager shadow. Each test registers
 * its sensor before starting the app and sends readings spaced 20 ms apart on the app's clock.
 */
package de.galverio.klangknete

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import de.galverio.klangknete.AppDriver.Companion.SILENCE
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class FeelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
    private lateinit var app: AppDriver

    @After
    fun close() = app.controller.close()

    /**
     * Builds a sensor of the given type and registers it with the shadow manager.
     */
    private fun sensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) {
        // Advances the app's clock before each reading, so readings are 20 ms apart and carry
        // rising timestamps.
        app.pass(20)
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        )
    }

    /** The phone lies still, then is jerked one way and back. */
    private fun shake(sensor: Sensor) {
        // Eight still readings, then a jolt of 14 along x and back.
        repeat(8) { send(sensor, 0f, 0f, 0f) }
        send(sensor, 14f, 0f, 0f)
        app.pass(30)
        send(sensor, -14f, 0f, 0f)
    }

    @Test
    fun theFeelButtonShowsAndHidesThePanel() {
        app = AppDriver()
        val panel = app.activity.findViewById<View>(R.id.feel_panel)
        app.click(R.id.feel_button)
        assertEquals(View.VISIBLE, panel.visibility)
        app.click(R.id.feel_button)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun controlTapsAndTouchesPulseUntilHapticsAreSwitchedOff() {
        app = AppDriver()
        app.controller.windowFocusChanged(true)
        val vibrator = context.getSystemService(Vibrator::class.java)
        app.click(R.id.part_rhythm)
        assertTrue("a tap ticks", shadowOf(vibrator).isVibrating)
        // Cleared so the next check sees only the touch's pulse.
        vibrator.cancel()
        app.pass(200)
        app.touch(MotionEvent.ACTION_DOWN, 0.1f to 0.5f)
        app.frames(1)
        assertTrue("a touch pulses", shadowOf(vibrator).isVibrating)
        app.touch(MotionEvent.ACTION_UP, 0.1f to 0.5f)
        app.click(R.id.feel_button)
        // The haptics switch starts checked, so this click turns vibration off.
        app.click(R.id.haptics_switch)
        app.pass(200)
        app.touch(MotionEvent.ACTION_DOWN, 0.9f to 0.5f)
        app.frames(1)
        assertFalse(shadowOf(vibrator).isVibrating)
    }

    @Test
    fun tiltPansTheSoundAndRecenterTakesThePoseAsLevel() {
        val rotation = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        app = AppDriver()
        app.click(R.id.feel_button)
        app.click(R.id.tilt_switch)
        app.touch(MotionEvent.ACTION_DOWN, 0.5f to 0.5f)
        // The first reading is the identity rotation. The rest turn 0.6 rad about y, since a
        // quaternion holds sin and cos of half the angle.
        send(rotation, 0f, 0f, 0f, 1f)
        repeat(20) { send(rotation, 0f, sin(0.3f), 0f, cos(0.3f)) }
        app.frames(10)
        val (left, right) = app.channels()
        // Right-channel energy must be more than twice the left.
        assertTrue("tilted right, the right is louder", right > 2 * left)
        // Recentering makes the tilted pose level, so the channels end within 10% of each other.
        app.click(R.id.recenter_button)
        app.frames(10)
        val (levelLeft, levelRight) = app.channels()
        assertTrue(abs(levelLeft - levelRight) < 0.1 * (levelLeft + levelRight))
    }

    @Test
    fun aShakeStrikesTheRhythmButNotRightAfterATap() {
        val acceleration = sensor(Sensor.TYPE_LINEAR_ACCELERATION)
        app = AppDriver()
        app.click(R.id.feel_button)
        // Switching the shaker on is a tap, which holds shakes for 400 ms. The first shake's jolt
        // comes about 180 to 230 ms later, so it must stay silent.
        app.click(R.id.shaker_switch)
        shake(acceleration)
        app.frames(4)
        assertTrue("held back after the tap", app.loudness(100) < SILENCE)
        // Lets the 400 ms hold run out.
        app.pass(400)
        shake(acceleration)
        app.frames(4)
        assertTrue(app.loudness(100) > 0.005f)
    }

    @Test
    fun aShakeEntersARunningRhythmTake() {
        val acceleration = sensor(Sensor.TYPE_LINEAR_ACCELERATION)
        app = AppDriver()
        app.click(R.id.shaker_switch)
        app.click(R.id.part_rhythm)
        app.click(R.id.loop_button)
        app.touch(MotionEvent.ACTION_DOWN, 0.5f to 0.5f)
        app.frames(2)
        app.touch(MotionEvent.ACTION_UP, 0.5f to 0.5f)
        app.frames(2)
        // The touch held shakes back for 400 ms; 600 ms clears the hold.
        app.pass(600)
        shake(acceleration)
        app.frames(2)
        // Passes a whole loop so the take ends by its length. The pause then saves it.
        app.pass(EnsembleLooper.DURATION_MS)
        app.frames(1)
        app.controller.pause()
        val take = BandStorage.restore(context.getSharedPreferences("klangknete", Context.MODE_PRIVATE)).tracks.single()
        assertEquals(Instrument.RHYTHM, take.instrument)
        // Two hits: the touch that started the take and the shake.
        assertEquals("the touch and the shake", 2, take.events.count { it.hit })
    }

    @Test
    fun missingSensorsAreNamed() {
        // No sensor is registered here, so both lines of the hint must appear.
        app = AppDriver()
        val hint = app.activity.findViewById<TextView>(R.id.motion_hint).text
        assertTrue(hint.contains("Kein Lagesensor") && hint.contains("Kein Beschleunigungssensor"))
    }
}
