/*
 * Starts the given VideoView as soon as its MediaPlayer reports that it is prepared.
 */
package com.garrolia.deyanshop.presenter

import android.media.MediaPlayer
import android.widget.VideoView

internal class VideoPreparedListener(private val video: VideoView) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        video.start()
    }
}
