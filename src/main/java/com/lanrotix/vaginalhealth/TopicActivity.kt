/*
 * Lists the articles whose articleTopic equals the topic title passed in the intent, reading them
 * live from the Firebase Realtime Database through a FirebaseRecyclerAdapter. onCreate shows the
 * loader and the title, then calls loadArticles to build the query, the adapter and the
 * RecyclerView, and only after that calls startListening; onDestroy stops listening. Tapping a row
 * opens ArticleActivity with the article's image, title and description when the saved
 * subscription flag is true or the article's free value is "yes". Otherwise it opens
 * AccessAllArticlesActivity.
 */
package com.lanrotix.vaginalhealth

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.provider.Settings.Secure
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class TopicActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ActivityTopic"
    }

    /**
     * Null until loadArticles assigns it. Both startListening and stopListening depend on
     * loadArticles having run first.
     */
    private var mAdapter: FirebaseRecyclerAdapter<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic)

        // Log Android ID
        Log.d(TAG, "Android ID: ${getAndroidID()}")

        // Set loading indicator to visible
        val layoutTopicLoader: ConstraintLayout = findViewById(R.id.layoutTopicLoader)
        // Stays visible until the first row holder is created and starts the fade.
        layoutTopicLoader.visibility = View.VISIBLE

        // Get Topic Title Data from Intent
        val topicTitle = intent.getStringExtra("topicTitle")
        // Get Text View & Pass Topic Title
        val txtTopicTitle: TextView = findViewById(R.id.txtTopicTitle)
        // If the extra is missing, the title is left empty.
        txtTopicTitle.text = topicTitle

        // Load data
        loadArticles()
        // Must come after loadArticles, which creates mAdapter; calling it earlier would throw on
        // the null field. Listening runs the query that feeds rows into the adapter.
        mAdapter!!.startListening()

        //  BUTTON BACK
        val btnBack: MaterialCardView = findViewById(R.id.btnBack)
        btnBack.setOnClickListener {
            onBackPressed()
        }
    }

    // Method for getting the Android ID of the user's device
    private fun getAndroidID(): String {
        // Returns the device's Settings.Secure ANDROID_ID string, which is used only for the debug
        // log in onCreate.
        return Secure.getString(this.contentResolver, Secure.ANDROID_ID)
    }

    private fun loadArticles() {
        // Get Topic Data
        val topicTitle = intent.getStringExtra("topicTitle")
        // Firebase Database
        val database = Firebase.database
        val dbRef = database.getReference("articles")
        // Matches articleTopic exactly. If the extra is absent, calling toString on null gives the
        // text "null", so only articles with that literal topic would match.
        val articleQuery = dbRef
            .orderByChild("articleTopic")
            .equalTo(topicTitle.toString())
        // Process articles
        val options = FirebaseRecyclerOptions.Builder<Article>()
            .setQuery(articleQuery, Article::class.java)
            .build()
        // Each query snapshot is mapped onto Article, and the holders created below display it.
        mAdapter = object : FirebaseRecyclerAdapter<Article, ArticleHolder>(options) {
            override fun onCreateViewHolder(parent: ViewGroup,
                                            viewType: Int): ArticleHolder {
                // Inflate the layout
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_rectangle, parent, false)
                // Set alpha of Topic Loader
                val layoutTopicLoader: ConstraintLayout = findViewById(R.id.layoutTopicLoader)
                // Runs for every new holder, not just once. The first holder starts the fade,
                // which has a 500 ms delay; later holders animate an alpha that is already at or
                // near 0. If no article matches, no holder is created and the loader stays on
                // screen.
                val topicLoaderAnim = ObjectAnimator.ofFloat(layoutTopicLoader, "alpha", 0f)
                topicLoaderAnim.duration = 500
                topicLoaderAnim.startDelay = 500
                topicLoaderAnim.start()

                return ArticleHolder(view)
            }

            override fun onBindViewHolder(holder: ArticleHolder, position: Int, model: Article) {
                // Get the article title
                holder.txtArticleTitle.text = model.articleTitle
                // Setup On Click Listener for the item & determine action based on user subscription
                val articleFree = model.free
                // The subscription flag is read at tap time, so a change saved after the list
                // appeared still takes effect.
                holder.itemView.setOnClickListener {
                    // Get saved subscription status
                    val haveSubscription: Boolean = PreferenceManager.getDefaultSharedPreferences(this@TopicActivity)
                        .getBoolean("VHSubscriptionStatus", false)

                    // The order of the branches matters. A subscriber opens any article, while a
                    // non-subscriber opens only articles whose free value equals "yes". Any other
                    // value, null included, falls to the else branch.
                    when {
                        haveSubscription -> {
                            val articleImage: String? = model.articleImage
                            val articleTitle: String? = model.articleTitle
                            val articleDescription: String? = model.articleDescription
                            val articleIntent =
                                Intent(this@TopicActivity, ArticleActivity::class.java)
                            // Pass article data to Article Activity
                            articleIntent.putExtra("articleImage", articleImage)
                            articleIntent.putExtra("articleTitle", articleTitle)
                            articleIntent.putExtra("articleDescription", articleDescription)
                            this@TopicActivity.startActivity(articleIntent)
                            // Create custom transition animation for Article Activity
                            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                        }
                        // Passes the same extras and uses the same transition as the subscriber
                        // branch.
                        articleFree == "yes" -> {
                            val articleImage: String? = model.articleImage
                            val articleTitle: String? = model.articleTitle
                            val articleDescription: String? = model.articleDescription
                            val articleIntent =
                                Intent(this@TopicActivity, ArticleActivity::class.java)
                            // Pass article data to Article Activity
                            articleIntent.putExtra("articleImage", articleImage)
                            articleIntent.putExtra("articleTitle", articleTitle)
                            articleIntent.putExtra("articleDescription", articleDescription)
                            this@TopicActivity.startActivity(articleIntent)
                            // Create custom transition animation for Article Activity
                            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                        }
                        else -> {
                            // No article data is passed to this activity.
                            val accessAllIntent =
                                Intent(this@TopicActivity, AccessAllArticlesActivity::class.java)
                            this@TopicActivity.startActivity(accessAllIntent)
                            // Create custom transition animation for Access All Articles Activity
                            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                        }
                    }
                }
            }
        }
        // Define RecyclerView Articles
        val recyclerViewArticles: RecyclerView = findViewById(R.id.recyclerViewArticles)
        // A one-span vertical GridLayoutManager lays the rows out as a single column.
        recyclerViewArticles.adapter = mAdapter
        // Define RecyclerView Articles Layout Manager
        val layoutManager = GridLayoutManager(applicationContext, 1)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        recyclerViewArticles.layoutManager = layoutManager
        // Stops this RecyclerView from dispatching nested scroll events to its parents.
        recyclerViewArticles.isNestedScrollingEnabled = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with startListening in onCreate and relies on loadArticles having assigned
        // mAdapter.
        mAdapter!!.stopListening()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Called after super so this fade and slide pair is used for leaving the activity.
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_right)
    }
}
