package expo.modules.devicethermal

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Sentinel meaning "no battery temperature available": `Intent.getIntExtra` needs a concrete
// default, so use `Int.MIN_VALUE` to signal "missing".
private const val MISSING = Int.MIN_VALUE

/** Android `BatteryManager` reports battery temperature in tenths of a degree Celsius. */
private const val TENTHS_PER_DEGREE = 10.0

/**
 * Reads the Android thermal/battery surface natively — `ACTION_BATTERY_CHANGED` (sticky, so no
 * receiver registration is needed) for the battery temperature, and `PowerManager` (API 29+) for
 * `getCurrentThermalStatus()`.
 */
class DeviceThermalModule : Module() {
  /**
   * Can be null, so both functions return null when there is no context.
   */
  private val context: Context?
    get() = appContext.reactContext

  override fun definition() = ModuleDefinition {
    Name("DeviceThermal")

    // `BatteryManager`'s sticky broadcast → battery °C, or `null` if unavailable.
    Function("getBatteryTemperature") {
      val ctx = context ?: return@Function null
      // A null receiver registers nothing and just returns the last sticky battery intent, or null
      // if none has been sent.
      val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?: return@Function null
      val tenths = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, MISSING)
      // Zero or below counts as unavailable, so only positive readings are converted, e.g. 315
      // tenths gives 31.5 °C.
      if (tenths == MISSING || tenths <= 0) null else tenths / TENTHS_PER_DEGREE
    }

    // PowerManager (API 29+) → current thermal status, or `null` below 29 / unavailable.
    Function("getThermalStatus") {
      // `currentThermalStatus` exists only from API 29, so older devices never reach the call.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@Function null
      val pm = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        ?: return@Function null
      pm.currentThermalStatus
    }
  }
}
