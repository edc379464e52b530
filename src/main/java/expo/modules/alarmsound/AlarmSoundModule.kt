/*
 * Plays a named raw sound resource once through a MediaPlayer tagged for alarm usage, and reports
 * the device ringer mode to JavaScript. The player field holds the current sound, and release()
 * clears it before each new play, on stop and when the module is destroyed, so a new play replaces
 * the previous sound.
 */
package expo.modules.alarmsound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AlarmSoundModule : Module() {
  private var player: MediaPlayer? = null
  /**
   * Read anew on each access, so it is null once the React context is gone.
   */
  private val context get() = appContext.reactContext

  override fun definition() = ModuleDefinition {
    Name("AlarmSound")

    Function("getRingerMode") {
      (context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.ringerMode
    }

    Function("play") { rawName: String ->
      val ctx = context ?: return@Function false
      val resId = ctx.resources.getIdentifier(rawName, "raw", ctx.packageName)
      // getIdentifier returns 0 when no raw resource has that name, so play returns false and
      // leaves the current sound playing.
      if (resId == 0) return@Function false

      release()
      val mp = MediaPlayer.create(
        ctx,
        resId,
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
        AudioManager.AUDIO_SESSION_ID_GENERATE,
      )
      if (mp != null) {
        mp.setOnCompletionListener { it.release() }
        mp.start()
      }
      player = mp
      // False when MediaPlayer.create could not prepare the resource.
      mp != null
    }

    Function("stop") {
      release()
    }

    OnDestroy { release() }
  }

  private fun release() {
    player?.release()
    player = null
  }
}
