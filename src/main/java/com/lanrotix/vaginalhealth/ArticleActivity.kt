/*
 * Shows one article edge to edge, using the image URL, title and description passed as Intent
 * extras. It then records the current time as LastUsed under this device's entry in Users. The
 * status and navigation bars are made transparent, and the back transition slides the page down.
 */
package com.lanrotix.vaginalhealth

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_article.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class ArticleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)

        Log.d(TAG, "Android ID: ${getAndroidID()}")

        // setDecorFitsSystemWindows exists only from API 30 (R); on older versions the layout
        // keeps fitting system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            window.setDecorFitsSystemWindows(false)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // Each extra is null if the caller did not set it.
        val articleImage = intent.getStringExtra("articleImage")
        val articleTitle = intent.getStringExtra("articleTitle")
        val articleDescription = intent.getStringExtra("articleDescription")

        Glide.with(this)
            .load(articleImage)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imgArticleImage)

        txtArticleTitle.text = articleTitle

        txtArticleDescription.text = articleDescription

        // Writes are keyed by ANDROID_ID, so each device overwrites its own single LastUsed value
        // every time an article opens.
        Firebase.database
            .getReference("Users")
            .child(getAndroidID())
            .child("LastUsed")
            .setValue(getDateTime())
    }

    private fun getAndroidID(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
    }

    /**
     * Formats the current instant in the Asia/Calcutta zone whatever the device zone is: day,
     * short month name, year, then 12-hour time with an AM/PM marker.
     */
    fun getDateTime(): String {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Calcutta")
        val dateFormat = SimpleDateFormat("dd MMM yyyy, h:mm a")
        dateFormat.timeZone = calendar.timeZone
        return dateFormat.format(calendar.time)
    }

    companion object {
        private const val TAG = "ActivityArticle"
    }
}
