/*
 * Unit tests for the alarm sound, background accelerometer and device thermal modules, each run on
 * a Robolectric device. Every test class builds a module with the test's application context,
 * takes its definition, and drives it the way the host would. It uses call, startObserving,
 * stopObserving and destroy. Device state is set through shadows or sticky broadcasts before the
 * call that reads it. Each test then asserts the returned value or the shadow state it leaves
 * behind. Some tests swap in a context without an application to check the null results.
 */
package expo.modules

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.*
import android.os.*
import expo.modules.alarmsound.AlarmSoundModule
import expo.modules.backgroundaccelerometer.BackgroundAccelerometerModule
import expo.modules.devicethermal.DeviceThermalModule
import expo.modules.kotlin.modules.AppContext
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.State.END
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED

/**
 * A getter, so each access asks Robolectric for the running test's application instead of keeping
 * one read earlier.
 */
private val app get() = RuntimeEnvironment.getApplication()

@RunWith(RobolectricTestRunner::class)
class AlarmSoundModuleTest {
  private val module = AlarmSoundModule().apply { appContext = AppContext(app) }
  private val definition = module.definition()
  // Records every MediaPlayer the module creates, in creation order, so tests can check each
  // player's shadow state.
  private val players = mutableListOf<MediaPlayer>().also { players ->
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
  }

  private fun states() = players.map { shadowOf(it).state }

  @Test
  fun ringerMode() {
    app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
    // RINGER_MODE_SILENT is 0, and the module returns the raw ringer mode.
    assertEquals(0, definition.call("getRingerMode"))
  }

  @Test
  fun playHoldsOneAlarmPlayerAtATime() {
    assertEquals(true, definition.call("play", "alarm"))
    assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(players[0]).audioAttributes.usage)
    assertEquals(true, definition.call("play", "alarm"))
    // The second play releases the first player before starting a new one, leaving one STARTED
    // player.
    assertEquals(listOf(END, STARTED), states())
  }

  @Test
  fun playFailsWithoutSoundOrContext() {
    definition.call("play", "alarm")
    // An unknown sound returns false and neither creates a player nor stops the one already
    // playing.
    assertEquals(false, definition.call("play", "missing"))
    assertEquals(listOf(STARTED), states())
    module.appContext = AppContext(null)
    assertEquals(false, definition.call("play", "alarm"))
  }

  @Test
  fun stopAndDestroyRelease() {
    definition.call("play", "alarm")
    definition.call("stop")
    definition.call("play", "alarm")
    definition.destroy()
    // stop released the first player and destroy the second, so both end in END.
    assertEquals(listOf(END, END), states())
  }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundAccelerometerModuleTest {
  private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
  private val readings = mutableListOf<Map<String, Any?>>()
  private val module = BackgroundAccelerometerModule().apply {
    appContext = AppContext(app)
    eventListener = { name, body -> if (name == "reading") readings += body }
  }
  private val definition = module.definition()

  private fun accelerometer() =
    ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }

  /**
   * Moves the main looper clock afterMs forward, then sends a fixed event. The 2.5e9 ns timestamp
   * becomes 2.5 s, and the values (0, -9.80665, 9.80665) become (0, -1, 1) in g.
   */
  private fun send(sensor: Sensor, afterMs: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs))
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
      .setTimestamp(2_500_000_000).setValues(floatArrayOf(0f, -9.80665f, 9.80665f)).build())
  }

  @Test
  fun isAvailable() {
    assertEquals(false, definition.call("isAvailableAsync"))
    accelerometer()
    assertEquals(true, definition.call("isAvailableAsync"))
  }

  @Test
  fun readingsWhileObserved() {
    val sensor = accelerometer()
    definition.startObserving()
    assertTrue(sensors.hasListener(module, sensor))
    // Events at 0, 50 and 100 ms give two readings, so the default interval drops the middle one.
    send(sensor, 0)
    send(sensor, 50)
    send(sensor, 50)
    val reading = mapOf("x" to 0.0, "y" to -1.0, "z" to 1.0, "timestamp" to 2.5)
    assertEquals(listOf(reading, reading), readings)
    definition.stopObserving()
    assertFalse(sensors.hasListener(module))
    // Destroy must also unregister a listener that observing registered again.
    definition.startObserving()
    definition.destroy()
    assertFalse(sensors.hasListener(module))
  }

  @Test
  fun updateInterval() {
    val sensor = accelerometer()
    // Setting the interval while not observing registers no listener.
    definition.call("setUpdateInterval", 300)
    assertFalse(sensors.hasListener(module))
    definition.startObserving()
    // Two events 200 ms apart yield one reading under a 300 ms interval.
    send(sensor, 200)
    send(sensor, 200)
    assertEquals(1, readings.size)
    // Lowering the interval while observing keeps the listener registered, and the next event
    // counts without further clock advance.
    definition.call("setUpdateInterval", 100)
    assertTrue(sensors.hasListener(module, sensor))
    send(sensor, 0)
    assertEquals(2, readings.size)
  }
}

@RunWith(RobolectricTestRunner::class)
class DeviceThermalModuleTest {
  private val module = DeviceThermalModule().apply { appContext = AppContext(app) }
  private val definition = module.definition()

  /**
   * Posts a sticky battery broadcast with the temperature in tenths of a degree, then reads it
   * back through the module.
   */
  private fun temperature(tenths: Int): Any? {
    app.sendStickyBroadcast(
      Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
    return definition.call("getBatteryTemperature")
  }

  @Test
  fun batteryTemperature() {
    // Null before any battery broadcast, and null again for a temperature of 0 or a context
    // without an application.
    assertNull(definition.call("getBatteryTemperature"))
    assertEquals(31.5, temperature(315))
    assertNull(temperature(0))
    module.appContext = AppContext(null)
    assertNull(definition.call("getBatteryTemperature"))
  }

  @Test
  fun thermalStatus() {
    // The shadow's thermal status comes back unchanged as an int, and a context without an
    // application gives null.
    shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(3)
    assertEquals(3, definition.call("getThermalStatus"))
    module.appContext = AppContext(null)
    assertNull(definition.call("getThermalStatus"))
  }
}
