/*
 * Inflates the preview layout, wires the back icon to finish, and has Glide load the file into the
 * image view.
 */
package com.zaltalia.videodownloader.downloader.ui

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.zaltalia.videodownloader.R

import java.io.File

/**
 * Shows one downloaded image, the file named by the "imagePath" extra.
 */
class ImagePreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        val ivImagePreview = findViewById<ImageView>(R.id.ivImagePreview)
        findViewById<ImageView>(R.id.ivBackPress).setOnClickListener { finish() }
        // A missing imagePath extra throws at !! here. Glide loads in the background and ties the
        // request to this activity's lifecycle.
        Glide.with(this)
            .load(File(intent.getStringExtra("imagePath")!!))
            .into(ivImagePreview)
    }
}
