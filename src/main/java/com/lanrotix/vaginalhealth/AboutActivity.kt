/*
 * Shows the about screen: the app name with the build version, a close button, and two buttons
 * that open the terms of service and privacy policy pages in a Custom Tab. Both link handlers
 * build the same tab styling. One theme color is applied to the toolbar, secondary toolbar and
 * navigation bar, the page title is shown, and bottom slide animations play on entry and exit.
 * Closing, whether by button or by system back, goes through onBackPressed, which adds its own
 * exit transition.
 */
package com.lanrotix.vaginalhealth

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView

class AboutActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val version = findViewById<TextView>(R.id.txtVersion)
        // The label is the full app name resource, a space, then the build's version name, so a
        // name "X" and version "1.2" give "X 1.2".
        version.text = resources.getString(R.string.app_full_name) + " " + BuildConfig.VERSION_NAME

        findViewById<MaterialCardView>(R.id.btnClose).setOnClickListener {
            // Goes through the overridden onBackPressed so the close button gets the same exit
            // animation as the system back action.
            onBackPressed()
        }

        findViewById<MaterialCardView>(R.id.btnTermsOfService).setOnClickListener {

            val termsURL = Uri.parse("https://vendor.example/vaginal-health/terms-of-service.htm")

            val builder = CustomTabsIntent.Builder()

            val colorInt: Int = ContextCompat.getColor(this, R.color.colorMonaLisa)
            val defaultColors = CustomTabColorSchemeParams.Builder().setNavigationBarColor(colorInt)
                .setSecondaryToolbarColor(colorInt)
                .setToolbarColor(colorInt)
                .build()
            // The colors are registered for the light scheme only; no dark-scheme parameters are
            // set on this builder.
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, defaultColors)

            // Exit animations play when the user closes the tab and return to this screen; start
            // animations play as the tab opens.
            builder.setExitAnimations(this, R.anim.fade_to_light, R.anim.slide_out_to_bottom)
            builder.setStartAnimations(this, R.anim.slide_in_from_bottom, R.anim.fade_to_dark)

            builder.setShowTitle(true)

            val customTabsIntent: CustomTabsIntent = builder.build()
            customTabsIntent.launchUrl(this, termsURL)
        }

        findViewById<MaterialCardView>(R.id.btnPrivacyPolicy).setOnClickListener {

            val privacyPolicyURL = Uri.parse("https://vendor.example/vaginal-health/privacy-policy.htm")

            val builder = CustomTabsIntent.Builder()

            val colorInt: Int = ContextCompat.getColor(this, R.color.colorMonaLisa)
            val defaultColors = CustomTabColorSchemeParams.Builder().setNavigationBarColor(colorInt)
                .setSecondaryToolbarColor(colorInt)
                .setToolbarColor(colorInt)
                .build()
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, defaultColors)

            builder.setExitAnimations(this, R.anim.fade_to_light, R.anim.slide_out_to_bottom)
            builder.setStartAnimations(this, R.anim.slide_in_from_bottom, R.anim.fade_to_dark)

            builder.setShowTitle(true)

            val customTabsIntent: CustomTabsIntent = builder.build()
            customTabsIntent.launchUrl(this, privacyPolicyURL)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after super.onBackPressed so the custom transition replaces the default one
        // for the finishing activity.
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_right)
    }
}
