/*
 * Calls three modules' functions through their definitions, as a JS caller would, on a device
 * simulated by Robolectric, and prints each result. Device state is set up first: an
 * accelerometer, a sticky battery broadcast, a thermal status and media info for players. Only
 * then are the modules loaded and called. The accelerometer module's events are printed through
 * its event listener while observing is on, and each definition's destroy block runs last.
 */
package expo.modules

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.*
import expo.modules.alarmsound.AlarmSoundModule
import expo.modules.backgroundaccelerometer.BackgroundAccelerometerModule
import expo.modules.devicethermal.DeviceThermalModule
import expo.modules.kotlin.modules.*
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Does the host's part, as a JS caller would: `mvn test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = RuntimeEnvironment.getApplication()

  // Sets the context before building the definition, so the definition is built with this app
  // rather than the module's default context, whose reactContext is null.
  private fun load(module: Module) = module.apply { appContext = AppContext(app) }.definition()

  // Prints name, function, arguments and result, such as the name followed by ".play(alarm) = "
  // and what play returned.
  private fun ModuleDefinition.show(function: String, vararg args: Any?) =
    println("$name.$function(${args.joinToString()}) = ${call(function, *args)}")

  @Test
  fun run() {
    // The device, through Robolectric's shadows.
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    sensors.addSensor(accelerometer)
    app.sendStickyBroadcast(
      Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
    shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(2)
    // Gives every shadow player a 300 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }

    val alarm = load(AlarmSoundModule())
    alarm.show("getRingerMode")
    alarm.show("play", "alarm")
    alarm.show("play", "unknown")
    alarm.show("stop")
    val thermal = load(DeviceThermalModule())
    thermal.show("getBatteryTemperature")
    thermal.show("getThermalStatus")
    val module = BackgroundAccelerometerModule()
    // Set before observing starts, so every event the module sends is printed.
    module.eventListener = { event, body -> println("$event: $body") }
    val motion = load(module)
    motion.show("isAvailableAsync")
    motion.show("setUpdateInterval", 200)
    motion.startObserving()
    // Each pass moves the main looper clock 100 ms before an event with y = i and a timestamp i ×
    // 0.1 s, so the 200 ms interval's throttling shows in the output.
    for (i in 1..4) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
        .setTimestamp(i * 100_000_000L).setValues(floatArrayOf(0f, i.toFloat(), 9.80665f)).build())
    }
    motion.stopObserving()
    // The module itself is the registered sensor listener, so this checks that stopping
    // unregistered it.
    println("listening after stop: ${sensors.hasListener(module)}")
    listOf(alarm, thermal, motion).forEach { it.destroy() }
  }
}
