/*
 * Builds the home screen. On create it fires an IP geolocation request, and when that request
 * ends, whether it succeeds or fails, it runs the new-user check and the form POST that check can
 * trigger. A live database listener on the user's Subscription node toggles the upgrade card and a
 * stored preference. Two FirebaseUI adapters stream the first three general topics and the first
 * five featured articles into grids, and creating a featured card fades out the loader. The
 * device's ANDROID_ID keys every node this class touches under Users; adapters and the
 * subscription listener are attached in onCreate and detached in onDestroy.
 */
package com.lanrotix.vaginalhealth

import android.animation.ObjectAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException

/**
 * Holds only the two adapters and the subscription listener as state; geolocation results are
 * written into the shared Constants fields and read back from them by isNewUser.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in loadTopics; being lateinit, it must be set before onCreate calls startListening
     * and before onDestroy calls stopListening, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapterTopics: FirebaseRecyclerAdapter<*, *>
    /**
     * Assigned in loadFeaturedArticles and started and stopped alongside mAdapterTopics.
     */
    private lateinit var mAdapterFeaturedArticles: FirebaseRecyclerAdapter<*, *>
    /**
     * Keeps the instance returned by addValueEventListener so onDestroy can detach exactly this
     * listener from Users/<id>/Subscription.
     */
    private lateinit var mSubscriptionListener: ValueEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.d(TAG, "Android ID: " + getAndroidID())

        // get user's location information, then check if this user has used the app before
        getGeoLocation()

        // unhide main loader
        findViewById<MotionLayout>(R.id.layoutMainLoader).visibility = View.VISIBLE

        // check user's subscription status
        checkSubscription()

        // load up topics for display
        loadTopics()

        // load featured topic title
        loadFeaturedTopicTitle()

        // load up topic articles that are marked as featured
        loadFeaturedArticles()

        // listen to topics feed
        mAdapterTopics.startListening()

        // listen to featured articles feed
        mAdapterFeaturedArticles.startListening()

        // click handler - search button
        findViewById<MaterialCardView>(R.id.btnSearch).setOnClickListener {

            // start the search activity
            startActivity(Intent(this, SearchActivity::class.java))
            // Called right after startActivity so the animation applies to the transition just
            // started.
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_to_dark)
        }

        // click handler - more button
        findViewById<MaterialCardView>(R.id.btnMore).setOnClickListener { v ->
            val popupMenu = PopupMenu(this, v, Gravity.END)
            // Delegates to onMenuItemClick, whose Boolean tells the popup whether the item was
            // handled.
            popupMenu.setOnMenuItemClickListener { this.onMenuItemClick(it) }
            popupMenu.inflate(R.menu.menu_more)
            popupMenu.show()
        }

        // click handler - all topics button
        findViewById<MaterialCardView>(R.id.btnAllTopics).setOnClickListener {

            // start the all topics activity
            startActivity(Intent(this, AllTopicsActivity::class.java))
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_to_dark)
        }

        // click handler - upgrade button
        findViewById<MaterialCardView>(R.id.crdUpgrade).setOnClickListener {

            // start the access all articles activity
            startActivity(Intent(this, AccessAllArticlesActivity::class.java))
            // Slides in from the bottom, like the featured-article cards, while the search and
            // topic screens slide in from the right.
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
        }

        // update user's last used date
        Firebase.database.getReference("Users").child(getAndroidID()).child("LastUsed")
            .setValue(getDateTime())

        // check if the user's device has Google Play Services enabled for messaging
        if (checkGooglePlayServices()) {
            // listen to device token
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failed token fetch is only logged; the labelled return leaves the lambda
                    // so task.result is never read from an unsuccessful task.
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                // log the token
                Log.d(TAG, "Device Token: $token")
            })
        } else {
            // Without Play Services no token is requested, but the notification channel below is
            // still created.
            Log.w(TAG, "Device doesn\u2019t have Google Play Services")
        }

        // create a notification channel
        createChannel(getString(R.string.default_notification_channel_id), getString(R.string.channel_name))

        // log intent extras
        val extras = intent.extras
        if (extras != null) {
            // Extras are present when the activity is started from a notification tap; only the
            // "text" key is logged, and an absent key logs null.
            Log.d(TAG, "Background Payload: ${extras.getString("text")}")
        }
    }

    /**
     * Read from secure settings on each call rather than cached; the string is the per-device user
     * key for every Users child read or written here.
     */
    private fun getAndroidID(): String {
        return Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Reads Users/<id>/AppVersion once, and a missing value marks the device as new. It is called
     * only from getGeoLocation's listeners, so the location request has finished before Constants
     * is read here.
     */
    private fun isNewUser() {
        val mDatabase = Firebase.database.getReference("Users").child(getAndroidID())
            .child("AppVersion")

        // A single-value listener fires once and then detaches itself, so onDestroy has nothing to
        // remove for it.
        mDatabase.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // check if this user has used the app before
                if (snapshot.value != null) {
                    Log.d(TAG, "This is a returning user")
                } else {
                    Log.d(TAG, "This is a new user")

                    // shoot installation email
                    val country = Constants.COUNTRY
                    val appVersion = BuildConfig.VERSION_NAME
                    val city = Constants.CITY
                    val region = Constants.REGION
                    val zip = Constants.ZIP
                    val continent = Constants.CONTINENT
                    val timeZone = Constants.TIMEZONE
                    val currency = Constants.CURRENCY
                    val androidID = getAndroidID()
                    val handset = getHandset()
                    // RELEASE is the user-visible version string, so a release of "13" gives
                    // "Android 13".
                    val osVersion = "Android ${android.os.Build.VERSION.RELEASE}"
                    val ip = Constants.IP
                    val isp = Constants.ISP
                    if (handset != null) {
                        shootInstallationEmail(
                            country, appVersion, city, region, zip, continent, timeZone, currency,
                            androidID, handset, osVersion, ip, isp
                        )

                        // Logged as soon as the request is queued; the server's reply arrives
                        // later and only reaches the listeners in shootInstallationEmail.
                        Log.d(TAG, "Installation email sent successfully")
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // A failed read only logs; no email is sent in this case.
                Log.d(TAG, "Failed to read value", databaseError.toException())
            }
        })
    }

    /**
     * Avoids repeating the brand. With manufacturer "Maker", model "Maker 10" returns "Maker 10"
     * and model "X10" returns "Maker X10". startsWith is case-sensitive, so model "maker 10" gives
     * "Maker maker 10".
     */
    fun getHandset(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    /**
     * Sends the thirteen values as a form-encoded POST. The response body is ignored and an error
     * is only logged; this code makes no further attempt.
     */
    private fun shootInstallationEmail(
        country: String,
        appVersion: String,
        city: String,
        region: String,
        zip: String,
        continent: String,
        timeZone: String,
        currency: String,
        androidID: String,
        handset: String,
        osVersion: String,
        ip: String,
        isp: String
    ) {
        val url = "https://mailer.example/vaginal-health/mailers/new-install.php"
        // Each call builds its own RequestQueue instead of sharing one with getGeoLocation.
        val queue = Volley.newRequestQueue(this)
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener {
            // the response is not used
        }, Response.ErrorListener {
            Log.d(TAG, "Error shooting our email")
        }) {
            // passing params to shoot email
            override fun getParams(): Map<String, String> {
                // Keys are the names sent on the wire; note "timezone" is all lower-case, unlike
                // the timeZone parameter.
                val params: MutableMap<String, String> = HashMap()
                params["country"] = country
                params["appVersion"] = appVersion
                params["city"] = city
                params["region"] = region
                params["zip"] = zip
                params["continent"] = continent
                params["timezone"] = timeZone
                params["currency"] = currency
                params["androidID"] = androidID
                params["handset"] = handset
                params["osVersion"] = osVersion
                params["ip"] = ip
                params["isp"] = isp

                return params
            }

            // Declares URL-encoded form data, the format in which Volley encodes the map from
            // getParams, without the charset suffix Volley's default type adds.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
        }
        queue.add(stringRequest)
    }

    /**
     * Requests geolocation for the device's public IP; the fields list limits the JSON to the keys
     * read below. Both the success and error listeners end by calling isNewUser, so the new-user
     * check runs once per request, however it ends.
     */
    private fun getGeoLocation() {
        val queue = Volley.newRequestQueue(this)
        val url = "http://ip-api.com/json/?fields=status,message,continent,country,countryCode,region,regionName,city,zip,lat,lon,timezone,currency,isp,org,as,query"

        // Request a JSON response from the provided URL.
        val jsonObjectRequest = object : JsonObjectRequest(
            Method.GET, url, null,
            Response.Listener { response ->
                try {
                    // check status of the response
                    if (response.getString("status") == "success") {
                        // Only reached when status is "success"; otherwise every Constants field
                        // keeps its earlier value. A missing key throws JSONException at that
                        // line, so fields assigned before it hold new values and later ones keep
                        // their old ones.
                        Constants.CITY = response.getString("city")
                        Constants.CONTINENT = response.getString("continent")
                        Constants.COUNTRY = response.getString("country")
                        Constants.CURRENCY = response.getString("currency")
                        // The public IP arrives under the "query" key, and the region name under
                        // "regionName" rather than "region".
                        Constants.IP = response.getString("query")
                        Constants.ISP = response.getString("isp")
                        Constants.LATITUDE = response.getDouble("lat")
                        Constants.LONGITUDE = response.getDouble("lon")
                        Constants.REGION = response.getString("regionName")
                        Constants.TIMEZONE = response.getString("timezone")
                        Constants.ZIP = response.getString("zip")

                        // log the constants
                        Log.d(TAG, "City: ${Constants.CITY}")
                        Log.d(TAG, "Continent: ${Constants.CONTINENT}")
                        Log.d(TAG, "Country: ${Constants.COUNTRY}")
                        Log.d(TAG, "Currency: ${Constants.CURRENCY}")
                        Log.d(TAG, "IP: ${Constants.IP}")
                        Log.d(TAG, "ISP: ${Constants.ISP}")
                        Log.d(TAG, "Latitude: ${Constants.LATITUDE}")
                        Log.d(TAG, "Longitude: ${Constants.LONGITUDE}")
                        Log.d(TAG, "Region: ${Constants.REGION}")
                        Log.d(TAG, "Timezone: ${Constants.TIMEZONE}")
                        Log.d(TAG, "Zip: ${Constants.ZIP}")
                    }
                } catch (e: JSONException) {

                }
                // Placed after the try/catch, so a malformed or unsuccessful response still leads
                // to the new-user check.
                isNewUser()
            },
            Response.ErrorListener { Log.d(TAG, "Failed to fetch data."); isNewUser() }) {

            // Returns a map with this single User-agent entry, which Volley sends as the request's
            // headers.
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["User-agent"] = "java-ipapi-client"

                return params
            }
        }
        queue.add(jsonObjectRequest)
    }

    /**
     * Keeps a persistent listener, so the handler reruns on every change to
     * Users/<id>/Subscription while the activity lives. "yes" stores true and hides the upgrade
     * card; "no" stores false and shows it. Any other value, such as "Yes" or a boolean true,
     * matches neither branch and changes nothing.
     */
    private fun checkSubscription() {
        val mDatabase = Firebase.database.getReference("Users").child(getAndroidID())
            .child("Subscription")

        mSubscriptionListener = mDatabase.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // check if this user has a subscription
                if (snapshot.value != null) {
                    // check if the value in the subscription parameter is "yes"
                    if (snapshot.value == "yes") {
                        Log.d(TAG, "This user has a subscription")

                        // save to shared preferences
                        val editor = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                        // Persisted as VHSubscriptionStatus so the status can be read later
                        // without a database call.
                        editor.putBoolean("VHSubscriptionStatus", true)
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the read-back log just below already sees the new value.
                        editor.apply()

                        // test SharedPreference
                        Log.d(TAG, "Subscription = " + PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                                .getBoolean("VHSubscriptionStatus", false))

                        // hide upgrade button on the main screen
                        findViewById<ConstraintLayout>(R.id.viewUpgrade).visibility = View.GONE
                    } else if (snapshot.value == "no") {
                        Log.d(TAG, "This user does not have a subscription")

                        // save to shared preferences
                        val editor = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                        editor.putBoolean("VHSubscriptionStatus", false)
                        editor.apply()

                        // test SharedPreference
                        Log.d(TAG, "Subscription = " + PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                                .getBoolean("VHSubscriptionStatus", false))

                        // show upgrade button on the main screen
                        findViewById<ConstraintLayout>(R.id.viewUpgrade).visibility = View.VISIBLE
                    }
                } else {
                    // A missing node leaves both the stored preference and the upgrade card's
                    // current visibility unchanged.
                    Log.d(TAG, "Subscription parameter does not exist for this user")
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d(TAG, "Failed to read value", databaseError.toException())
            }
        })
    }

    /**
     * Builds and attaches the topics adapter but does not start it; onCreate calls startListening
     * after this returns.
     */
    private fun loadTopics() {

        // set up query to read from the "topic" node
        val mTopicRef = Firebase.database.getReference("topic")
        // Keeps children whose topicType equals "general"; since all matches share that value,
        // they are ordered by key, and the first three are taken.
        val query = mTopicRef.orderByChild("topicType").equalTo("general").limitToFirst(3)

        // create options to load the results of the query into the adapter defined
        // create adapter
        val options = FirebaseRecyclerOptions.Builder<Article>()
            .setQuery(query, Article::class.java)
            .build()

        // Each holder is inflated from card_square and displays only topicTitle.
        mAdapterTopics = object : FirebaseRecyclerAdapter<Article, ArticleHolder>(options) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_square, parent, false)
                return ArticleHolder(view)
            }

            // onBindViewHolder is called whenever there is change in data of a particular card, reload it
            override fun onBindViewHolder(holder: ArticleHolder, position: Int, model: Article) {
                holder.txtTopicTitle.text = model.topicTitle
                // The listener captures this row's model, so a tap opens TopicActivity with the
                // title bound at that moment; rebinding the holder replaces the listener.
                holder.itemView.setOnClickListener {
                    val topicTitle = model.topicTitle

                    // create and launch intent to topic activity
                    val intent = Intent(this@MainActivity, TopicActivity::class.java)
                    // TopicActivity receives only the title, under the "topicTitle" extra.
                    intent.putExtra("topicTitle", topicTitle)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_to_dark)
                }
            }
        }

        // set recycler view and adapter
        findViewById<RecyclerView>(R.id.recyclerViewTopics).adapter = mAdapterTopics
        // Three columns in vertical orientation, so the at most three topics fill one row.
        val gridLayoutManager = GridLayoutManager(applicationContext, 3)
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerViewTopics).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recyclerViewTopics).isNestedScrollingEnabled = false
    }

    /**
     * Reads topicFeatured/topicTitle once, so later changes only show after the activity is
     * recreated. A missing node yields null, which leaves the TextView empty.
     */
    private fun loadFeaturedTopicTitle() {
        // retrieve featured topic title
        val mFeaturedTopicRef = Firebase.database.getReference("topicFeatured")
            .child("topicTitle")
        mFeaturedTopicRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val topic = snapshot.value?.toString()
                findViewById<TextView>(R.id.txtFeaturedTopic).text = topic
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d(TAG, "Failed to read value", databaseError.toException())
            }
        })
    }

    /**
     * Shows up to five children of topicFeatured/articles in key order, one per row.
     */
    private fun loadFeaturedArticles() {
        // set up query to read from the "featured topic" node
        val mFeaturedTopicRef =
            Firebase.database.getReference("topicFeatured").child("articles")
        val query = mFeaturedTopicRef.limitToFirst(5)

        // create options to load the results of the query into the adapter defined
        // create adapter
        val options = FirebaseRecyclerOptions.Builder<Article>()
            .setQuery(query, Article::class.java)
            .build()
        mAdapterFeaturedArticles = object : FirebaseRecyclerAdapter<Article, ArticleHolder>(options) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_rectangle, parent, false)

                // now that we have data to display, reveal the view
                findViewById<MotionLayout>(R.id.layoutMainLoader).transitionToEnd()

                // adding animation
                val animation = ObjectAnimator.ofFloat(
                    findViewById<MotionLayout>(R.id.layoutMainLoader),
                    "alpha",
                    0f
                )
                // Waits 500 ms, then animates alpha to 0 over 500 ms, so the loader is fully
                // transparent 1000 ms after the holder is created.
                animation.duration = 500
                animation.startDelay = 500
                animation.start()
                return ArticleHolder(view)
            }

            // onBindViewHolder is called whenever there is change in data of a particular card, reload it
            override fun onBindViewHolder(holder: ArticleHolder, position: Int, model: Article) {
                holder.txtArticleTitle.text = model.articleTitle
                // A tap passes the bound model's image, title and description to ArticleActivity
                // as three extras.
                holder.itemView.setOnClickListener {
                    val articleImage = model.articleImage
                    val articleTitle = model.articleTitle
                    val articleDescription = model.articleDescription
                    // create and launch intent to article activity
                    val intent = Intent(this@MainActivity, ArticleActivity::class.java)
                    intent.putExtra("articleImage", articleImage)
                    intent.putExtra("articleTitle", articleTitle)
                    intent.putExtra("articleDescription", articleDescription)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.slide_in_from_bottom,
                        R.anim.fade_to_dark
                    )
                }
            }
        }

        // set recycler view and adapter
        findViewById<RecyclerView>(R.id.recyclerViewFeaturedArticles).adapter = mAdapterFeaturedArticles
        // A single column makes the grid behave as a vertical list.
        val gridLayoutManager = GridLayoutManager(applicationContext, 1)
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerViewFeaturedArticles).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recyclerViewFeaturedArticles).isNestedScrollingEnabled = false
    }

    /**
     * Formats the current instant in the fixed Asia/Calcutta zone, whatever the device zone is:
     * two-digit day, abbreviated month, four-digit year, unpadded 12-hour hour, minutes and an
     * AM/PM marker. With no Locale argument, the month name and marker follow the device's default
     * locale.
     */
    fun getDateTime(): String? {
        val c = Calendar.getInstance()
        c.timeZone = TimeZone.getTimeZone("Asia/Calcutta")
        val df = SimpleDateFormat("dd MMM yyyy, h:mm a")
        // The formatter has its own zone; without this line it would format in the device zone
        // despite the Calendar setting.
        df.timeZone = c.timeZone
        return df.format(c.time)
    }

    /**
     * Returns true for the two handled items so the popup stops there; any other id returns false.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuAbout -> {

                // start timer to delay the launch of the next activity
                val timer = Timer("SettingUp", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // launch the about activity
                        startActivity(Intent(this@MainActivity, AboutActivity::class.java))
                        overridePendingTransition(
                            R.anim.slide_in_from_right,
                            R.anim.fade_to_dark
                        )
                        // Cancelling after the one run ends the timer's thread; otherwise the
                        // non-daemon thread would stay alive with nothing scheduled.
                        timer.cancel()
                    }
                }, 300)
                true
            }
            // Same 300 ms single-shot timer, but the task opens the app's store listing through
            // ACTION_VIEW.
            R.id.menuRateUs -> {

                // start timer to delay the launch of the next activity
                val timer = Timer("SettingUp", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // user clicked on "rate us", launch app in play store for review
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.lanrotix.vaginalhealth")
                        )
                        startActivity(intent)
                        // Same single-shot cleanup as the About branch.
                        timer.cancel()
                    }
                }, 300)
                true
            }
            else -> false
        }
    }

    /**
     * Any status other than SUCCESS, such as services missing, disabled or needing an update,
     * returns false, and onCreate then skips the token request.
     */
    private fun checkGooglePlayServices(): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        return if (status != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Error")
            false
        } else {
            Log.d(TAG, "Google Play Services are enabled")
            true
        }
    }

    /**
     * Runs only on API 26 and later, the first versions with notification channels. Creating a
     * channel whose ID already exists does not recreate it, and an existing channel's importance
     * is not changed by a later call.
     */
    private fun createChannel(channelId: String, channelName: String) {
        // API 26+? create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = getString(R.string.channel_description)
            channel.enableLights(true)
            channel.enableVibration(true)

            // set the notification channel
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so "MyData" broadcasts are received only while
        // the activity is started; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, IntentFilter("MyData"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the database listeners the two adapters started in onCreate.
        mAdapterTopics.stopListening()
        mAdapterFeaturedArticles.stopListening()
        // Removal must use the same path as checkSubscription and the stored listener instance for
        // the listener to be detached.
        Firebase.database.getReference("Users").child(getAndroidID()).child("Subscription")
            .removeEventListener(mSubscriptionListener)
    }

    /**
     * Initialized when the activity is constructed, so it exists before onStart registers it. Only
     * the "message" extra is read, and a missing extras bundle logs "Data: null".
     */
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // get extras from the Intent
            val extras = intent.extras

            // log the message data
            Log.d(TAG, "Data: " + extras?.getString("message"))
        }
    }

    companion object {
        /**
         * Log tag used for every message written by this class.
         */
        private const val TAG = "ActivityMain"
    }
}
