/*
 * Stand-in for FFmpegMediaPlayer, which Maven Central does not serve and whose decoders are
 * Android-native: Android's own MediaPlayer.
 */
package wseemann.media;

import android.media.MediaPlayer;

public class FFmpegMediaPlayer extends MediaPlayer {
}
