package com.example.GaberApp.helpers

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.example.GaberApp.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shows the user's photo: the gender's default avatar at once, then the downloaded photo when the
 * URL names one and the download succeeds.
 */
object UserPhotoHelper {

    fun loadUserPhoto(imageView: ImageView, url: String?, gender: String?, forceUpdate: Boolean) {
        val female = gender.equals("P", true) || gender.equals("Perempuan", true)
        imageView.setImageResource(if (female) R.drawable.ic_avatar_female else R.drawable.ic_avatar_male)

        // "default?t=<n>" is stored when the user has no photo on the server.
        if (url == null || url.substringBefore("?") == "default") return

        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.useCaches = !forceUpdate
                val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
            } catch (e: Exception) {
                Log.e("UserPhotoHelper", "Error loading user photo", e)
            }
        }.start()
    }
}
