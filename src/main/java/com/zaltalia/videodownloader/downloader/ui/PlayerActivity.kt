package com.zaltalia.videodownloader.downloader.ui

import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.zaltalia.videodownloader.R

/**
 * Plays one downloaded video or audio file, the file named by the "videoPath" extra, with the
 * platform's playback controls.
 */
class PlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        val videoView = findViewById<VideoView>(R.id.video_view)
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoPath(intent.getStringExtra("videoPath"))
        videoView.start()
    }
}
