package com.lanrotix.vaginalhealth

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lanrotix.vaginalhealth.TestDevice.titles
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun openSearch(): SearchActivity {
        val main = TestDevice.start(MainActivity::class.java)
        main.findViewById<View>(R.id.btnSearch).performClick()
        val search = TestDevice.start(SearchActivity::class.java, TestDevice.next(main))
        TestDevice.waitFor { search.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter!!.itemCount > 0 }
        return search
    }

    private fun SearchActivity.resultsFor(text: String): List<String> {
        findViewById<EditText>(R.id.editTextSearch).setText(text)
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
        assertEquals(listOf("The pH balance"), search.resultsFor("PH BAL"))
        assertEquals(listOf<String>(), search.resultsFor("cramps"))
        assertEquals(all, search.resultsFor(""))
    }

    @Test
    fun freeUserOpensFreeResultsAndMeetsThePaywallOnLockedOnes() {
        TestDevice.use("free-user", "free-user" to "no")
        val search = openSearch()
        val results = search.findViewById<RecyclerView>(R.id.recyclerViewSearch)

        results.getChildAt(0).performClick()
        assertEquals(ArticleActivity::class.java.name, TestDevice.next(search)!!.component!!.className)
        results.getChildAt(1).performClick()
        assertEquals(AccessAllArticlesActivity::class.java.name, TestDevice.next(search)!!.component!!.className)
    }
}
