/*
 * Follows the first topic card from the main screen into its article list and opens one article. A
 * free user must reach ArticleActivity for the first article and the paywall for the second. A
 * subscriber opens the second, locked article, and its title, text and image extra are checked.
 */
package com.lanrotix.vaginalhealth

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrotix.vaginalhealth.TestDevice.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicTest {

    // Opens the first topic card on the main screen, then the article cards of that topic.
    private fun articleOpened(androidId: String, article: Int): Intent {
        // The user is set by TestDevice.use before the call, and each call starts a new main
        // screen.
        val main = TestDevice.start(MainActivity::class.java)
        main.findViewById<RecyclerView>(R.id.recyclerViewTopics).getChildAt(0).performClick()
        val topic = TestDevice.start(TopicActivity::class.java, TestDevice.next(main))
        val articles = topic.findViewById<RecyclerView>(R.id.recyclerViewArticles)
        assertEquals("Hygiene", topic.findViewById<TextView>(R.id.txtTopicTitle).text)
        // titles() also lays the list out, and getChildAt below depends on that.
        assertEquals(listOf("Washing the right way", "The pH balance"), articles.titles(R.id.txtArticleTitle))
        articles.getChildAt(article).performClick()
        return TestDevice.next(topic)!!
    }

    @Test
    fun freeUserOpensFreeArticlesAndMeetsThePaywallOnOthers() {
        TestDevice.use("free-user", "free-user" to "no")
        assertEquals(ArticleActivity::class.java.name, articleOpened("free-user", 0).component!!.className)
        assertEquals(AccessAllArticlesActivity::class.java.name, articleOpened("free-user", 1).component!!.className)
    }

    @Test
    fun subscriberReadsLockedArticles() {
        TestDevice.use("sample-subscriber")
        val intent = articleOpened("sample-subscriber", 1)
        assertEquals(ArticleActivity::class.java.name, intent.component!!.className)

        val article = TestDevice.start(ArticleActivity::class.java, intent)
        assertEquals("The pH balance", article.findViewById<TextView>(R.id.txtArticleTitle).text)
        assertEquals("A healthy vagina is slightly acidic; lactobacilli keep it that way.",
            article.findViewById<TextView>(R.id.txtArticleDescription).text)
        assertEquals("https://content.example/vaginal-health/images/ph.png", intent.getStringExtra("articleImage"))
        // Opening the article is expected to stamp "LastUsed" on the subscriber's record.
        // optString with a null fallback gives null when the field is absent.
        assertNotNull(TestDevice.user("sample-subscriber")!!.optString("LastUsed", null))
    }
}
