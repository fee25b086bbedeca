/*
 * Registers the game rotation vector sensor for tilt and the linear acceleration sensor for shake.
 * It passes fresh samples to MotionInterpreter, exposes the smoothed tilt, and calls onShake with
 * a hit strength. Each successful start creates a new listener object, and events reaching an
 * older listener are ignored by an identity check. A sensor whose registration fails is marked
 * unusable for the life of the controller.
 */
package de.galverio.klangknete

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.max
import kotlin.math.sqrt

/** Registers sensor listeners only while motion input is requested and feeds their samples to the interpreter. */
class MotionController(context: Context) {
    private val manager = context.applicationContext.getSystemService(SensorManager::class.java)
    private val rotationSensor = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val accelerationSensor = sensor(Sensor.TYPE_LINEAR_ACCELERATION)
    /**
     * Sensor events are delivered on the main thread through this handler, so onShake runs there
     * too.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val interpreter = MotionInterpreter()
    private var listener: SensorEventListener? = null
    private var requestedTilt = false
    private var requestedShake = false
    /**
     * This flag is set when registration fails and is never cleared, so tiltAvailable stays false
     * afterwards.
     */
    private var rotationFailed = false
    private var accelerationFailed = false

    var onShake: ((Float) -> Unit)? = null
    val tiltAvailable: Boolean get() = rotationSensor != null && !rotationFailed
    val shakeAvailable: Boolean get() = accelerationSensor != null && !accelerationFailed
    val tiltX: Float get() = interpreter.tiltX
    val tiltY: Float get() = interpreter.tiltY

    fun start(tilt: Boolean, shake: Boolean) {
        // Calling start again with the same flags while a listener is active does nothing.
        if (listener != null && requestedTilt == tilt && requestedShake == shake) return
        stop()
        requestedTilt = tilt
        requestedShake = shake
        // The requested flags stay recorded, but no listener is created if no requested input has
        // a usable sensor.
        if ((!tilt || !tiltAvailable) && (!shake || !shakeAvailable)) return
        // Events stamped before this start, such as ones still queued from an earlier
        // registration, are dropped.
        val startedNanos = SystemClock.elapsedRealtimeNanos()
        val receiver = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (listener !== this || event.timestamp < startedNanos) return
                val ageNanos = SystemClock.elapsedRealtimeNanos() - event.timestamp
                // This drops samples more than 250 ms old, samples stamped in the future, and
                // samples with fewer than three values.
                if (ageNanos !in 0..250_000_000 || event.values.size < 3) return
                // The sample is moved onto the uptime clock by subtracting its age. For example, a
                // sample 30 ms old at uptime 10000 gets 9970.
                val now = (SystemClock.uptimeMillis() - ageNanos / 1_000_000L).coerceAtLeast(0L)
                when (event.sensor.type) {
                    Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                        // If no fourth value is given, w comes from unit length. For x = 0.6 and y
                        // = z = 0, w = sqrt(1 - 0.36) = 0.8. The max call keeps rounding from
                        // giving a negative root.
                        val w = if (event.values.size >= 4) event.values[3] else
                            sqrt(max(0.0, 1.0 - event.values[0].toDouble() * event.values[0] - event.values[1].toDouble() * event.values[1] - event.values[2].toDouble() * event.values[2])).toFloat()
                        interpreter.rotation(event.values[0], event.values[1], event.values[2], w, now)
                    }
                    Sensor.TYPE_LINEAR_ACCELERATION -> {
                        val strength = interpreter.linearAcceleration(
                            event.values[0], event.values[1], event.values[2], now
                        )
                        // A non-null strength marks a completed shake.
                        if (strength != null && listener === this) onShake?.invoke(strength)
                    }
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        listener = receiver
        // Short-circuiting means register runs only for sensors that are both requested and
        // available.
        val registeredTilt = tilt && tiltAvailable && register(receiver, rotationSensor)
        val registeredShake = shake && shakeAvailable && register(receiver, accelerationSensor)
        // A sensor that exists but failed to register is marked as failed from now on.
        if (tilt && rotationSensor != null && !registeredTilt) rotationFailed = true
        if (shake && accelerationSensor != null && !registeredShake) accelerationFailed = true
        // The interpreter enables only the inputs whose sensors actually registered.
        interpreter.start(registeredTilt, registeredShake)
        // If nothing registered, stop clears the listener and the requested flags.
        if (!registeredTilt && !registeredShake) stop()
    }

    fun stop() {
        val old = listener
        listener = null
        // Errors from unregistering are ignored so the state below is still reset.
        old?.let { try { manager?.unregisterListener(it) } catch (e: RuntimeException) { } }
        requestedTilt = false
        requestedShake = false
        interpreter.stop()
    }

    fun recenter() = interpreter.recenter()
    fun suppressShakeUntil(uptimeMs: Long) = interpreter.suppressShakeUntil(uptimeMs)
    private fun sensor(type: Int): Sensor? = try { manager?.getDefaultSensor(type) } catch (e: RuntimeException) { null }

    private fun register(receiver: SensorEventListener, sensor: Sensor?): Boolean {
        if (sensor == null) return false
        return try {
            // This asks for a 20 ms sampling period with zero report latency, delivered to the
            // handler. The == true check also covers a missing manager.
            manager?.registerListener(receiver, sensor, 20_000, 0, handler) == true
        } catch (e: RuntimeException) {
            false
        }
    }
}
