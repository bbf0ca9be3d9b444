/*
 * Decides at launch which screen this device opens, and records the device the first time it is
 * seen. onCreate starts two independent flows. One is an IP geolocation lookup that fills the
 * shared Constants object. The other is a read of the device's Subscription node in the Realtime
 * Database, keyed by its Android ID. When the lookup ends, by success or error, isNewUser checks
 * whether the device node exists; if it does not, the install details are posted to a web endpoint
 * and, five seconds later, the full profile is written with Subscription set to "no". The
 * subscription read sends "yes" to MainActivity and "no" or a missing value to
 * FreeFullAccessActivity.
 */
package com.lanrotix.vaginalhealth

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import java.util.Timer

import kotlin.concurrent.schedule

import org.json.JSONException
import org.json.JSONObject

class CheckSubscriptionActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ActivityCheck"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_subscription)

        //To kickstart this "Empty Activity", this activity should serve these functions -
        //1. Save geo location details though Volley.
        //2. Check subscription value from RealTime Database for this user.
        //3. Take next action based on that subscription value.

        Log.d(TAG, "Android ID: ${getAndroidID()}")

        // Both calls return at once and their callbacks arrive later in either order, so
        // navigation can happen before the new-device record is written.
        getGeoLocation()
        checkSubscription()
    }

    /**
     * The returned ID is the key of this device's node under Users in every database read and
     * write here, and it is also sent in the install post.
     */
    private fun getAndroidID(): String {
        return Settings.Secure.getString(
            this.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    private fun getGeoLocation() {
        val queue = Volley.newRequestQueue(this)
        val listener =
            Response.Listener<JSONObject> {
                // If a field is missing, getString throws part way through, so the fields before
                // it are already set and the rest keep their earlier values.
                try {
                    // Fields are copied only when the reply reports success; otherwise Constants
                    // keeps whatever it held, which is its defaults on a fresh start.
                    if (it.getString("status") == "success") {
                        Constants.CITY = it.getString("city")
                        Constants.CONTINENT = it.getString("continent")
                        Constants.COUNTRY = it.getString("country")
                        Constants.CURRENCY = it.getString("currency")
                        Constants.IP = it.getString("query")
                        Constants.ISP = it.getString("isp")
                        Constants.LATITUDE = it.getDouble("lat")
                        Constants.LONGITUDE = it.getDouble("lon")
                        Constants.REGION = it.getString("regionName")
                        Constants.TIMEZONE = it.getString("timezone")
                        Constants.ZIP = it.getString("zip")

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
                    // A malformed response is ignored.
                }
                // This listener and the error listener both call isNewUser, so the new-device
                // check runs only after the lookup has finished, with either filled values or
                // defaults.
                isNewUser()
            }

        val errorListener =
            Response.ErrorListener {
                Log.d(TAG, "Failed to fetch data.")
                isNewUser()
            }
        // The fields list in the query names which keys the service puts in its JSON reply.
        val url = "http://ip-api.com/json/?fields=status,message,continent,country,countryCode,region,regionName,city,zip,lat,lon,timezone,currency,isp,org,as,query"
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Method.GET, url, null, listener, errorListener) {
            // Replaces the request headers with a single User-agent header.
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["User-agent"] = "java-ipapi-client"
                return params
            }
        }
        queue.add(jsonObjectRequest)
    }

    /**
     * Reads the device's Users node once, and a null value is taken to mean no record exists yet.
     * A failed read is only logged, so nothing is sent or saved in that case.
     */
    private fun isNewUser() {
        val database = Firebase.database
        val myRef = database.getReference("Users").child(getAndroidID())

        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value == null) {
                    Log.d(TAG, "This is a new user")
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
                    val osVersion = "Android ${Build.VERSION.RELEASE}"
                    val ipAddress = Constants.IP
                    val isp = Constants.ISP
                    if (handset != null) {
                        // The install post and the delayed profile write run independently, and
                        // neither waits for the other.
                        shootInstallationEmail(
                            country,
                            appVersion,
                            city,
                            region,
                            zip,
                            continent,
                            timeZone,
                            currency,
                            androidID,
                            handset,
                            osVersion,
                            ipAddress,
                            isp
                        )
                    }
                    saveGeoLocation()
                } else {
                    Log.d(TAG, "This is a returning user")
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.d(TAG, "Failed to read value", error.toException())
            }
        })
    }

    /**
     * Avoids repeating the maker: MANUFACTURER "Maker" with MODEL "Maker One" gives "Maker One",
     * and MODEL "One" also gives "Maker One". The prefix test is case-sensitive.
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
     * Posts the new-install details as form fields; the response body is ignored and a failure is
     * only logged, with no retry.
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
        ipAddress: String,
        isp: String
    ) {

        val queue = Volley.newRequestQueue(this)
        val url = "https://installs.example/vaginal-health/mailers/new-install.php"

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener {
            },
            Response.ErrorListener { error ->
                Log.d(TAG, "Error shooting our email")
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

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
                params["ip"] = ipAddress
                params["isp"] = isp
                return params
            }

            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
        }

        queue.add(stringRequest)
    }

    /**
     * Attaches a continuous listener but removes it on the first callback. Only the first value
     * decides the route, so the later "no" written by saveGeoLocation does not cause a second
     * navigation.
     */
    private fun checkSubscription() {
        val database = Firebase.database
        val myRef = database.getReference("Users")
            .child(getAndroidID())
            .child("Subscription")

        val subscriptionListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                myRef.removeEventListener(this)
                // A non-null value other than exactly "yes" or "no", such as "Yes" or a boolean,
                // matches neither branch, so no screen opens and the listener is already removed.
                if (snapshot.value != null) {
                    if (snapshot.value == "yes") {
                        val intent = Intent(this@CheckSubscriptionActivity, MainActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        // finishAffinity closes this activity and the ones below it in the task,
                        // so Back does not return here.
                        finishAffinity()
                    } else if (snapshot.value == "no") {
                        val intent = Intent(
                            this@CheckSubscriptionActivity,
                            FreeFullAccessActivity::class.java
                        )
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        finishAffinity()
                    }
                } else {
                    // A missing Subscription, as for a device not yet saved, routes the same way
                    // as "no".
                    Log.d(TAG, "Subscription parameter does not exist for this user")
                    val intent = Intent(this@CheckSubscriptionActivity, FreeFullAccessActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    finishAffinity()
                }
            }

            // On a cancelled read the listener stays attached and no screen is opened.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.d(TAG, "Failed to read value", databaseError.toException())
            }
        }

        myRef.addValueEventListener(subscriptionListener)
    }

    /**
     * Runs the profile write 5000 ms later on a non-daemon timer thread. The timer is cancelled
     * from inside the task, so its thread ends after this single run.
     */
    private fun saveGeoLocation() {
        val timer = Timer("SettingUp", false)
        timer.schedule(5000L) {
            val database = Firebase.database
            val myRef: DatabaseReference = database.getReference("Users").child(getAndroidID())

            // Each setValue is a separate write, so the fields are stored one by one rather than
            // as one atomic update.
            myRef.child("AndroidID").setValue(getAndroidID())
            myRef.child("AppVersion").setValue(BuildConfig.VERSION_NAME)
            myRef.child("City").setValue(Constants.CITY)
            myRef.child("Continent").setValue(Constants.CONTINENT)
            myRef.child("Country").setValue(Constants.COUNTRY)
            myRef.child("Currency").setValue(Constants.CURRENCY)
            myRef.child("Handset").setValue(getHandset())
            myRef.child("InstallationDate").setValue(getDateTime())
            myRef.child("IP").setValue(Constants.IP)
            myRef.child("ISP").setValue(Constants.ISP)
            myRef.child("Latitude").setValue(Constants.LATITUDE)
            myRef.child("Longitude").setValue(Constants.LONGITUDE)
            myRef.child("OSVersion").setValue("Android ${Build.VERSION.RELEASE}")
            myRef.child("Region").setValue(Constants.REGION)
            // New devices start with Subscription "no", which checkSubscription reads as the
            // FreeFullAccessActivity route.
            myRef.child("Subscription").setValue("no")
            myRef.child("Timezone").setValue(Constants.TIMEZONE)
            myRef.child("Zip").setValue(Constants.ZIP)

            Log.d(TAG, "Geo location + user data saved")
            timer.cancel()
        }
    }

    /**
     * Formats the current moment in the Asia/Calcutta zone, whatever the device's zone is. The
     * pattern gives a two-digit day, a short month name and a four-digit year, then 12-hour time
     * with an AM/PM marker. The month name and the marker follow the default locale.
     */
    fun getDateTime(): String? {
        val date = Calendar.getInstance()
        date.timeZone = TimeZone.getTimeZone("Asia/Calcutta")
        val formatter: DateFormat = SimpleDateFormat("dd MMM yyyy, h:mm a")
        formatter.timeZone = date.timeZone
        return formatter.format(date.time)
    }
}
