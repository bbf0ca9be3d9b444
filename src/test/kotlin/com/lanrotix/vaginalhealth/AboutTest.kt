/*
 * Checks the about screen under Robolectric: the version label, that each of the two legal buttons
 * starts a Custom Tabs view intent for its own page, and that close finishes the activity.
 */
package com.lanrotix.vaginalhealth

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutTest {

    @Test
    fun showsVersionOpensTermsAndPrivacyInCustomTabsAndCloses() {
        TestDevice.use("sample-subscriber")
        val about = TestDevice.start(AboutActivity::class.java)
        assertEquals("Vaginal Health: Intimate Care 2.5", about.findViewById<TextView>(R.id.txtVersion).text)

        for ((button, page) in listOf(R.id.btnTermsOfService to "terms-of-service", R.id.btnPrivacyPolicy to "privacy-policy")) {
            about.findViewById<View>(button).performClick()
            val tab = TestDevice.next(about)!!
            assertEquals(Intent.ACTION_VIEW, tab.action)
            // A Custom Tabs launch intent carries this session extra and a plain browser view
            // intent does not, so the test tells the two apart by it.
            assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
            assertEquals(Uri.parse("https://vendor.example/vaginal-health/$page.htm"), tab.data)
        }
        about.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(about.isFinishing)
    }
}
