package com.lanrotix.vaginalhealth

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun showsTopicsAndFeaturedArticles() {
        TestDevice.use("sample-subscriber")
        val main = TestDevice.start(MainActivity::class.java)
        val topics = main.findViewById<RecyclerView>(R.id.recyclerViewTopics)
        assertEquals(3, topics.adapter!!.itemCount)
    }
}
