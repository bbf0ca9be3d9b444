/*
 * Tests the search screen, which loads its articles over HTTPS, lists every title and filters by
 * title text. A failed load must hide the loader and show a toast. For a free user, a click must
 * open a free article but lead to the paywall for a locked one.
 */
package com.lanrotix.vaginalhealth

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lanrotix.vaginalhealth.TestDevice.titles
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun openSearch(): SearchActivity {
        val main = TestDevice.start(MainActivity::class.java)
        main.findViewById<View>(R.id.btnSearch).performClick()
        val search = TestDevice.start(SearchActivity::class.java, TestDevice.next(main))
        // The list fills only when the network answer arrives, so the helper waits until it holds
        // at least one item.
        TestDevice.waitFor { search.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter!!.itemCount > 0 }
        return search
    }

    private fun SearchActivity.resultsFor(text: String): List<String> {
        findViewById<EditText>(R.id.editTextSearch).setText(text)
        // Idling lets the filter's update reach the list before titles() reads it.
        TestDevice.idle()
        return findViewById<RecyclerView>(R.id.recyclerViewSearch).titles(R.id.txtArticleTitle)
    }

    @Test
    fun listsTheContentServersArticlesAndFiltersThemByTitle() {
        TestDevice.use("sample-subscriber")
        val search = openSearch()
        val all = listOf("Washing the right way", "The pH balance", "Yeast infections", "Bacterial vaginosis",
            "Changes in pregnancy", "Dryness after menopause")

        assertEquals(all, search.findViewById<RecyclerView>(R.id.recyclerViewSearch).titles(R.id.txtArticleTitle))
        // "PH BAL" matching "The pH balance" shows that the filter ignores case and matches inside
        // a title. An empty query brings back the whole list.
        assertEquals(listOf("The pH balance"), search.resultsFor("PH BAL"))
        assertEquals(listOf<String>(), search.resultsFor("cramps"))
        assertEquals(all, search.resultsFor(""))
    }

    @Test
    fun aFailedArticlesRequestHidesTheLoaderAndSaysSo() {
        TestDevice.use("sample-subscriber")
        // The default factory is saved and put back in finally, because it applies to the whole
        // JVM and would break every later HTTPS request.
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // a connection that trusts no certificate fails as an unreachable server does
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(), null) }.socketFactory)
        try {
            val search = TestDevice.start(SearchActivity::class.java)
            // Any toast ends the wait, and the assert below then checks that it is the failure
            // message.
            TestDevice.waitFor { ShadowToast.getLatestToast() != null }
            assertEquals(View.GONE, search.findViewById<View>(R.id.layoutSearchLoader).visibility)
            assertEquals("Sorry, articles could not be loaded. Please check your connection.", ShadowToast.getTextOfLatestToast())
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
        }
    }

    @Test
    fun freeUserOpensFreeResultsAndMeetsThePaywallOnLockedOnes() {
        TestDevice.use("free-user", "free-user" to "no")
        val search = openSearch()
        val results = search.findViewById<RecyclerView>(R.id.recyclerViewSearch)

        // With the sample data, the first result is expected to be free and the second locked.
        results.getChildAt(0).performClick()
        assertEquals(ArticleActivity::class.java.name, TestDevice.next(search)!!.component!!.className)
        results.getChildAt(1).performClick()
        assertEquals(AccessAllArticlesActivity::class.java.name, TestDevice.next(search)!!.component!!.className)
    }
}
