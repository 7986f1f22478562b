/*
 * Plays one audio file at a time from a file path through a single shared MediaPlayer, with pause,
 * resume, volume and position queries. playAudio releases the previous player and its stream
 * before it opens a new one. While no player exists, the other methods do nothing or return 0.0.
 */
package kr.co.sysavan

import android.media.AudioManager
import android.media.MediaPlayer

import java.io.FileInputStream
import java.io.IOException

object SSGameAudioPlayer {
    var mediaPlayer : MediaPlayer? = null
    var latestPos : Int = 0
    /**
     * Kept open so that release can close the stream whose descriptor the player reads from.
     */
    var fileInputStream : FileInputStream? = null
    fun playAudio(path:String, isLoop : Boolean) {
        // The previous player is released first, so only one audio plays at a time.
        release()
        mediaPlayer = MediaPlayer()
        // A failure to open the file or prepare the player is caught and printed, so the caller
        // gets no error.
        try {
            fileInputStream = FileInputStream(path)
            fileInputStream?.let {
                mediaPlayer?.apply {
                    setDataSource(it.fd)
                    setAudioStreamType(AudioManager.STREAM_MUSIC)
                    setLooping(isLoop)
                    // prepare is synchronous, so start runs only after the data source is ready.
                    prepare()
                    seekTo(0)
                    start()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun release() {
        mediaPlayer?.apply {
            reset()
            release()
            // The stream is closed only while a player exists, after that player has been reset
            // and released.
            try {
                fileInputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        mediaPlayer = null
    }

    fun pause() {
        mediaPlayer?.pause()
    }

    fun resume() {
        mediaPlayer?.start()
    }

    /**
     * Duration is in milliseconds. For example, 2500 ms gives 2.5 seconds.
     */
    fun getTotalPlayTime(): Double {
        return mediaPlayer?.let {
            (it.duration/ 1000f).toDouble()
        } ?: 0.0
    }

    fun getCurrentPlayTime(): Double {
        return mediaPlayer?.let {
            (it.currentPosition/ 1000f).toDouble()
        } ?: 0.0
    }

    fun setVolume(v: Double) {
        // The same volume is applied to both the left and the right channel.
        mediaPlayer?.setVolume(v.toFloat(), v.toFloat())
    }
}
