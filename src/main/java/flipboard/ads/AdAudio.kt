package flipboard.ads

import android.content.Context
import android.media.AudioManager

/** The device's media volume, as ad measurement reports it with a video ad's progress. */
object AdAudio {

    /** The media stream's volume from 0 (silent) to 1 (loudest). */
    @JvmStatic
    fun getVolume(context: Context): Float {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
    }
}
