package com.lanrotix.vaginalhealth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView

// The way into the app for a user without a subscription: the free trial, or on to the free articles.
class FreeFullAccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_full_access)

        findViewById<MaterialCardView>(R.id.btnStartFreeTrial).setOnClickListener {
            startActivity(Intent(this, AccessAllArticlesActivity::class.java))
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
        }

        findViewById<MaterialCardView>(R.id.btnClose).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
