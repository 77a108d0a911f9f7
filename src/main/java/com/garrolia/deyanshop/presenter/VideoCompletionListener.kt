/*
 * MediaPlayer completion listener that takes no action when playback ends.
 */
package com.garrolia.deyanshop.presenter

import android.media.MediaPlayer

internal class VideoCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {

    }
}
