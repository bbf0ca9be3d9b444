/*
 * Shows a searchable list of articles fetched as JSON over HTTP with Volley. onCreate shows a
 * loader and wires a RecyclerView to an ArticleAdapter built on the list field, then getData
 * queues one request. The response fills that same list and fades out the loader; when the fade
 * ends, the search field is focused and the keyboard is shown. Each text change runs filter, which
 * matches titles against the full list and hands the matches to the adapter. The queue created in
 * getData is stopped in onDestroy.
 */
package com.lanrotix.vaginalhealth

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.card.MaterialCardView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class SearchActivity : AppCompatActivity() {

    /**
     * Holds every article parsed from the response and is never narrowed, so each search, whether
     * it widens or narrows the results, starts again from the full set.
     */
    private var list: ArrayList<Articles>? = null
    private var articleAdapter: ArticleAdapter? = null
    /**
     * Created in getData and stopped in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    companion object {
        private const val TAG = "ActivitySearch"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Set loading indicator to visible
        val layoutSearchLoader: ConstraintLayout = findViewById(R.id.layoutSearchLoader)
        // Stays visible until the response handler fades it out or the error handler hides it.
        layoutSearchLoader.visibility = View.VISIBLE

        // Check for Subscription
        getSubscription()

        // Define RecyclerView Search
        val recyclerViewSearch: RecyclerView = findViewById(R.id.recyclerViewSearch)
        recyclerViewSearch.setHasFixedSize(true)

        // Define LayoutManager
        val layoutManager: LinearLayoutManager = LinearLayoutManager(this)
        recyclerViewSearch.layoutManager = layoutManager

        // Define ArrayList
        list = ArrayList()
        // The adapter gets the list that getData fills later; the response handler notifies the
        // adapter after each article is added.
        articleAdapter = ArticleAdapter(list!!, this)
        recyclerViewSearch.adapter = articleAdapter

        // Get data from remote JSON
        getData()

        // Define Edit Text Search
        val editTextSearch: EditText = findViewById(R.id.editTextSearch)
        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every change with the whole current text. Typing before the response
                // arrives filters an empty list and finds nothing.
                filter(charSequence.toString())
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })

        // Define Back Button
        val btnBack: MaterialCardView = findViewById(R.id.btnBack)
        btnBack.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Called after super so this fade and slide pair is used for leaving the activity.
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_right)
    }

    // Method for getting Subscription Status
    private fun getSubscription() {
        // Reads the saved flag, which is false when it was never stored, and only logs it. The
        // value is not used anywhere else in this activity.
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Define SharedPreference for accessing subscription status
        val subscriptionStatus: Boolean = mPrefs.getBoolean("VHSubscriptionStatus", false)
        Log.d(TAG, "Subscription = $subscriptionStatus")
    }

    private fun getData() {
        // A fresh queue is made on each call. Volley delivers both callbacks on the main thread,
        // so they can touch views directly.
        requestQueue = Volley.newRequestQueue(this)
        val url = "https://content.example/vaginal-health/articles.json"
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
                try {
                    // Set alpha of layout loader
                    val layoutSearchLoader: ConstraintLayout = findViewById(R.id.layoutSearchLoader)
                    // Fades the loader's alpha to 0 over 500 ms after a 500 ms delay, so it is
                    // gone about one second after the response arrives. Its visibility stays
                    // VISIBLE; it only becomes transparent.
                    val searchLoaderAnim = ObjectAnimator.ofFloat(layoutSearchLoader, "alpha", 0f)
                    searchLoaderAnim.duration = 500
                    searchLoaderAnim.startDelay = 500
                    searchLoaderAnim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        // Runs only when the fade completes. On the error path no fade starts, so
                        // the keyboard is not opened there.
                        override fun onAnimationEnd(animator: Animator) {
                            // Show Keyboard & Search Field on Load
                            val inputManagement: InputMethodManager = getSystemService(
                                Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            val searchField: EditText = findViewById(R.id.editTextSearch)
                            searchField.requestFocus()
                            // Focus is requested first so the soft keyboard opens for the search
                            // field.
                            inputManagement.showSoftInput(findViewById(R.id.editTextSearch), 0)
                        }

                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                        }

                    })
                    // Started before parsing, so the loader fades even if a JSONException stops
                    // the loop below.
                    searchLoaderAnim.start()

                    // JSON Array
                    val articlesArray: JSONArray = response.getJSONArray("articles")
                    // Each element needs all five string keys, because getString throws
                    // JSONException when one is missing. That ends the loop and keeps only the
                    // articles added before it. A missing "articles" key throws before any article
                    // is added.
                    for (i in 0 until articlesArray.length()) {
                        val articlesObject: JSONObject = articlesArray.getJSONObject(i)
                        val articleDescription = articlesObject.getString("articleDescription")
                        val articleImage = articlesObject.getString("articleImage")
                        val articleTitle = articlesObject.getString("articleTitle")
                        val articleTopic = articlesObject.getString("articleTopic")
                        val articleFree = articlesObject.getString("free")

                        val articles = Articles(articleDescription, articleImage, articleTitle, articleTopic, articleFree)
                        list!!.add(articles)

                        articleAdapter!!.notifyDataSetChanged()
                    }
                    // Declare RecyclerView
                    val recyclerViewSearch: RecyclerView = findViewById(R.id.recyclerViewSearch)
                    // Sets the adapter that onCreate already attached; only the list contents have
                    // changed.
                    recyclerViewSearch.adapter = articleAdapter
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error ->
                error.printStackTrace()
                // Hide the loader and say that the articles could not be loaded
                findViewById<ConstraintLayout>(R.id.layoutSearchLoader).visibility = View.GONE
                // Reached on network or HTTP errors. The loader is hidden at once instead of
                // faded, and the list stays empty.
                Toast.makeText(this, "Sorry, articles could not be loaded. Please check your connection.", Toast.LENGTH_LONG).show()
            })

        requestQueue?.add(jsonObjectRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatching threads once the activity is destroyed.
        requestQueue?.stop()
    }

    /**
     * Matches a case-insensitive substring of the title only, lowercasing with Locale.ROOT so the
     * result does not depend on the device locale. Example: "YEAST" becomes "yeast", which is
     * found in "yeast infection basics". An empty string matches every title and so restores the
     * full list.
     */
    fun filter(text: String?) {
        // Create new Array List
        val filteredList: ArrayList<Articles> = ArrayList()

        for (item in list!!) {
            // text is dereferenced with !!; the text watcher always passes a non-null string.
            if (item.articleTitle.toLowerCase(Locale.ROOT).contains(text!!.toLowerCase(Locale.ROOT))) {
                filteredList.add(item)
            }
        }
        // Passes only the matches to the adapter; the list field is not changed here.
        articleAdapter?.update(filteredList)
    }
}
