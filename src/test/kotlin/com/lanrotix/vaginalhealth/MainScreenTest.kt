/*
 * Drives the main screen under Robolectric against a database file that TestDevice.use prepares
 * afresh for each test. The tests check the lists, the upgrade card and the saved
 * "VHSubscriptionStatus" flag for a subscriber and a free user. They also check that a destroyed
 * screen ignores later database changes, and that the topics grid and the overflow menu start the
 * expected activities.
 */
package com.lanrotix.vaginalhealth

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.lanrotix.vaginalhealth.TestDevice.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun showsTopicsFeaturedArticlesAndNoUpgradeToASubscriber() {
        TestDevice.use("sample-subscriber")
        val main = TestDevice.start(MainActivity::class.java)

        assertEquals(listOf("Hygiene", "Infections", "Pregnancy"),
            main.findViewById<RecyclerView>(R.id.recyclerViewTopics).titles(R.id.txtTopicTitle))
        assertEquals("Everyday care", main.findViewById<TextView>(R.id.txtFeaturedTopic).text)
        // Five featured titles under one featured topic. titles() lays the list out tall enough
        // that all five cards exist as children, not only those a default screen height would
        // hold.
        assertEquals(listOf("Washing the right way", "Choosing underwear", "Normal discharge", "Period products", "After sex"),
            main.findViewById<RecyclerView>(R.id.recyclerViewFeaturedArticles).titles(R.id.txtArticleTitle))
        assertEquals(View.GONE, main.findViewById<View>(R.id.viewUpgrade).visibility)
        // Besides the layout, the screen is expected to save the subscription to default shared
        // preferences and to stamp "LastUsed" on this user's record in the database file.
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("VHSubscriptionStatus", false))
        assertNotNull(TestDevice.user("sample-subscriber")!!.getString("LastUsed"))
        // Also expects the default notification channel to exist once the screen has started.
        assertNotNull(main.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(main.getString(R.string.default_notification_channel_id)))
    }

    @Test
    fun showsTheUpgradeCardToAFreeUser() {
        // The pair adds a "free-user" record whose Subscription is "no" to the copied database.
        TestDevice.use("free-user", "free-user" to "no")
        val main = TestDevice.start(MainActivity::class.java)

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.viewUpgrade).visibility)
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("VHSubscriptionStatus", true))
        main.findViewById<View>(R.id.crdUpgrade).performClick()
        assertEquals(AccessAllArticlesActivity::class.java.name, TestDevice.next(main)!!.component!!.className)
    }

    @Test
    fun aClosedMainScreenNoLongerFollowsTheSubscription() {
        TestDevice.use("free-user", "free-user" to "no")
        // Built directly rather than through TestDevice.start, so the controller is kept and can
        // drive the activity through pause, stop and destroy.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestDevice.idle()
        main.pause().stop().destroy()

        // The flag must still read false after this write, so nothing left behind by the destroyed
        // screen may act on the change.
        Firebase.database.getReference("Users").child("free-user").child("Subscription").setValue("yes")
        TestDevice.idle()
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("VHSubscriptionStatus", true))
    }

    @Test
    fun opensAllTopicsAndEachTopic() {
        TestDevice.use("sample-subscriber")
        val main = TestDevice.start(MainActivity::class.java)
        main.findViewById<View>(R.id.btnAllTopics).performClick()
        val allTopics = TestDevice.start(AllTopicsActivity::class.java, TestDevice.next(main))
        val grid = allTopics.findViewById<RecyclerView>(R.id.recyclerViewAllTopics)

        assertEquals(listOf("Hygiene", "Infections", "Myths", "Pregnancy", "Menopause"), grid.titles(R.id.txtTopicTitle))
        // titles() has just laid the grid out, so child 2 exists. It is the third card, "Myths",
        // and that title must arrive as the "topicTitle" extra.
        grid.getChildAt(2).performClick()
        val topic = TestDevice.next(allTopics)!!
        assertEquals(TopicActivity::class.java.name, topic.component!!.className)
        assertEquals("Myths", topic.getStringExtra("topicTitle"))
    }

    @Test
    fun moreMenuOpensAboutAndTheStorePage() {
        TestDevice.use("sample-subscriber")
        val main = TestDevice.start(MainActivity::class.java)

        // The popup is reopened for each item, and getLatestPopupMenu returns the one just shown.
        // The item click goes straight to its listener rather than through a drawn view.
        val opened = listOf(R.id.menuAbout, R.id.menuRateUs).map { item ->
            main.findViewById<View>(R.id.btnMore).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
            repeat(5) { Thread.sleep(200); TestDevice.idle() } // the menu's actions wait on a timer
            TestDevice.next(main)!!
        }
        assertEquals(AboutActivity::class.java.name, opened[0].component!!.className)
        assertEquals(Intent.ACTION_VIEW, opened[1].action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.lanrotix.vaginalhealth"), opened[1].data)
    }
}
