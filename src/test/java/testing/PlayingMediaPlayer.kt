package testing

import android.media.MediaPlayer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The device's media player, playing any stream it is given (Robolectric's knows no media and
 * refuses every source): each prepares at once and plays for an hour, Robolectric's player keeping
 * its state (playing, paused, position). A shadow for the start command's device and the tests that
 * play audio.
 */
@Implements(MediaPlayer::class)
class PlayingMediaPlayer : ShadowMediaPlayer() {
    init {
        setMediaInfoProvider { MediaInfo(60 * 60 * 1000, 0) }
    }
}
