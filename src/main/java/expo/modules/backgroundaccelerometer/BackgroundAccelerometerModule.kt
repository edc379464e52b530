/*
 * Streams accelerometer readings to JavaScript as "reading" events while JavaScript is observing
 * them. Observation start and stop register and unregister the sensor listener. The update
 * interval sets both the sampling period requested from the sensor manager and the throttle in
 * onSensorChanged. Readings are sent in units of standard gravity, with timestamps in seconds.
 */
package expo.modules.backgroundaccelerometer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BackgroundAccelerometerModule : Module(), SensorEventListener {
  private var intervalMs = DEFAULT_INTERVAL_MS
  private var isListening = false
  private var lastEmittedAt = 0L

  private val sensorManager: SensorManager?
    get() = appContext.reactContext?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

  private val sensor: Sensor?
    get() = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

  override fun definition() = ModuleDefinition {
    Name("BackgroundAccelerometer")

    Events(READING_EVENT)

    AsyncFunction("isAvailableAsync") {
      sensor != null
    }

    Function("setUpdateInterval") { millis: Int ->
      intervalMs = millis

      // Re-registers so the new period reaches the sensor manager; when not listening, the value
      // applies on the next start.
      if (isListening) {
        stopListening()
        startListening()
      }
    }

    OnStartObserving {
      startListening()
    }

    OnStopObserving {
      stopListening()
    }

    OnDestroy {
      stopListening()
    }
  }

  private fun startListening() {
    val manager = sensorManager ?: return
    val accelerometer = sensor ?: return

    // registerListener takes microseconds, so 100 ms becomes 100000. The rate is only a hint,
    // which is why onSensorChanged throttles again.
    manager.registerListener(this, accelerometer, intervalMs * 1_000)
    // Reached only when both the manager and the accelerometer exist.
    isListening = true
  }

  private fun stopListening() {
    sensorManager?.unregisterListener(this)
    isListening = false
  }

  override fun onSensorChanged(event: SensorEvent) {
    val now = SystemClock.elapsedRealtime()
    // Drops events that arrive too soon: with 100 ms, an event 60 ms after the last emitted one is
    // skipped.
    if (now - lastEmittedAt < intervalMs) return

    lastEmittedAt = now
    // Dividing by GRAVITY_EARTH makes a device lying flat report z near 1; the nanosecond event
    // timestamp becomes seconds.
    sendEvent(
      READING_EVENT,
      mapOf(
        "x" to (event.values[0] / SensorManager.GRAVITY_EARTH).toDouble(),
        "y" to (event.values[1] / SensorManager.GRAVITY_EARTH).toDouble(),
        "z" to (event.values[2] / SensorManager.GRAVITY_EARTH).toDouble(),
        "timestamp" to event.timestamp / 1_000_000_000.0,
      ),
    )
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
  }
}

private const val READING_EVENT = "reading"

/**
 * Limits the stream to at most about ten events per second.
 */
private const val DEFAULT_INTERVAL_MS = 100
