/*
 * Shows every child of the database "topic" node as a three-column grid of titles, and opens
 * TopicActivity with the tapped title. onCreate shows a loader overlay, builds the
 * FirebaseRecyclerAdapter in loadAllTopics, and then starts it listening. The adapter fades the
 * overlay out whenever it creates a card view. The adapter field is shared by onCreate, which
 * starts it, and onDestroy, which stops it, so loadAllTopics must run before startListening.
 * Forward and back navigation each override the window animations so the slide-in and slide-out
 * pair up.
 */
package com.lanrotix.vaginalhealth

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_all_topics.*

class AllTopicsActivity : AppCompatActivity() {

    // Set only by loadAllTopics; onCreate and onDestroy dereference it with !!, so it must be
    // assigned before either listening call.
    private var mAdapterAllTopics: FirebaseRecyclerAdapter<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_topics)

        Log.d(TAG, "Android ID: ${getAndroidID()}")

        // The overlay stays fully visible until the adapter inflates a card and fades it out.
        layoutAllTopicsLoader.visibility = View.VISIBLE

        loadAllTopics()
        // FirebaseUI adapters receive no data until startListening is called; the matching
        // stopListening call is in onDestroy.
        mAdapterAllTopics!!.startListening()

        //Return: Back button
        btnBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun getAndroidID(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun loadAllTopics() {
        val query = Firebase.database.getReference("topic")

        //RecyclerOptions
        val options = FirebaseRecyclerOptions.Builder<Article>()
            .setQuery(query, Article::class.java)
            .build()

        //RecyclerAdapter
        mAdapterAllTopics =
            object : FirebaseRecyclerAdapter<Article, ArticleHolder>(options) {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleHolder {
                    val view =
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.card_square, parent, false)

                    // This runs for each new holder. After a 500 ms delay the overlay fades to
                    // alpha 0 over 500 ms, while its visibility stays VISIBLE.
                    ObjectAnimator.ofFloat(
                        layoutAllTopicsLoader,
                        "alpha",
                        0f
                    ).apply {
                        duration = 500
                        startDelay = 500
                    }.start()

                    return ArticleHolder(view)
                }

                override fun onBindViewHolder(holder: ArticleHolder, position: Int, model: Article) {
                    holder.txtTopicTitle.text = model.topicTitle

                    // The listener captures this bind's model, so a recycled row sends the title
                    // it currently shows.
                    holder.itemView.setOnClickListener { v ->
                        val recyclerTopicTitle = model.topicTitle

                        val moveToTopic =
                            Intent(this@AllTopicsActivity, TopicActivity::class.java)
                        moveToTopic.putExtra("topicTitle", recyclerTopicTitle)
                        startActivity(moveToTopic)

                        overridePendingTransition(
                            R.anim.slide_in_from_right,
                            R.anim.fade_to_dark
                        )
                    }
                }
            }

        recyclerViewAllTopics.adapter = mAdapterAllTopics
        val grid = GridLayoutManager(applicationContext, 3)
        grid.orientation = RecyclerView.VERTICAL
        recyclerViewAllTopics.layoutManager = grid
        recyclerViewAllTopics.isNestedScrollingEnabled = false
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapterAllTopics!!.stopListening()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(
            R.anim.fade_to_light,
            R.anim.slide_out_to_right
        )
    }

    companion object {
        private const val TAG = "ActivityAllTopics"
    }
}
