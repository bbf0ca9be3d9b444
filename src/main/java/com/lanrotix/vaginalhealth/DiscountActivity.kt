/*
 * Shows a discounted subscription offer and runs its purchase through the Play Billing client. On
 * creation it connects the client; once the connection reports OK, it looks up the single
 * subscription product and puts its localized price into the title. Tapping Continue looks the
 * product up again and opens the billing flow. The results come back to onPurchasesUpdated, which
 * passes each purchase to handlePurchase. A newly purchased, unacknowledged subscription is
 * acknowledged, posted to a server with device and location fields, and marked "yes" under the
 * device's Android ID in the Firebase Realtime Database, and the screen closes a second later.
 */
package com.lanrotix.vaginalhealth

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.Timer
import kotlin.concurrent.schedule

class DiscountActivity : AppCompatActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Assigned in setupBillingClient during onCreate; every billing method here reads this one
     * shared client.
     */
    private lateinit var billingClient: BillingClient

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discount)


        // The same ID later becomes the Firebase key and the androidID form field.
        Log.d(TAG, "Android ID: ${getAndroidID()}")

        // Connecting is asynchronous, so the title keeps its layout text until querySkuDetails
        // runs from the setup callback.
        setupBillingClient()

        findViewById<MaterialCardView>(R.id.btnClose).setOnClickListener {
            // Going through the onBackPressed override gives closing the same exit animation as
            // the back key.
            onBackPressed()
        }

        // Button Continue Click
        findViewById<MaterialCardView>(R.id.btnContinue).setOnClickListener {
            launchPurchaseFlow()
        }
    } // onCreate

    @SuppressLint("HardwareIds")
    private fun getAndroidID(): String = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)

    private fun setupBillingClient() {
        // setListener(this) routes the outcome of every billing flow launched on this client to
        // onPurchasesUpdated. enablePendingPurchases lets purchases arrive in the PENDING state
        // that handlePurchase handles.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any other response code leaves the title unchanged and logs nothing.
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    querySkuDetails()
                    Log.i(TAG, "Billing service is ready to use");
                }

            }
            // Only logs; no reconnection is attempted here.
            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected");
            }
        })
    }

    fun querySkuDetails() {
        val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
        val skuList: MutableList<String> = ArrayList()
        skuList.add("vaginalhealth_subscription_discount")
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)


        // Subscriptions must be supported before querying; otherwise only the toast is shown.
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build()) { queryResult, skuDetailsList ->
                if (queryResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                    val productDetails: SkuDetails = skuDetailsList[0]
                    var actualPrice = productDetails.price
                    var subscriptionTitle = getString(R.string.subscribe_title_3)
                    // Every "???" in the string resource is replaced with the store-formatted
                    // price, for example "$4.99" including its currency symbol.
                    subscriptionTitle = subscriptionTitle.replace("???", actualPrice)
                    findViewById<TextView>(R.id.txtSubscribeTitle).text = subscriptionTitle
                }
            }
        } else {
            Toast.makeText(applicationContext, "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Looks the product up again because BillingFlowParams needs a SkuDetails object, and none is
     * kept from querySkuDetails.
     */
    private fun launchPurchaseFlow(){
        val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
        val skuList: MutableList<String> = ArrayList()
        skuList.add("vaginalhealth_subscription_discount")
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build()) { queryResult, skuDetailsList ->
                if (queryResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                    // flowParams is a wrapper object that contanis detailed info about current parchase flow
                    val flowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                    // Inside this lambda, this is still the activity. The purchase result arrives
                    // later in onPurchasesUpdated.
                    billingClient.launchBillingFlow(this, flowParams)
                }
            }
        } else {
            Toast.makeText(applicationContext, "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG).show()
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchase: MutableList<Purchase>?) {
        // OK with a null list falls through to the last branch, so it logs "onPurchaseUpdated
        // error: 0".
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            purchase.forEach {
                handlePurchase(it)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User cancelled the purchase flow");
        } else {
            Log.i(TAG, "onPurchaseUpdated error: ${billingResult.responseCode}");
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only an unacknowledged PURCHASED purchase triggers the report, the database write and
        // the close, so a purchase delivered again after acknowledgement does nothing. PENDING
        // only shows a toast, and other states are ignored.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val params: AcknowledgePurchaseParams.Builder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                // The acknowledgement result goes to onAcknowledgePurchaseResponse. The steps
                // below run without waiting for it.
                billingClient.acknowledgePurchase(params.build(), this)

                // These values come straight from Constants at the moment of purchase.
                val country = Constants.COUNTRY
                val city = Constants.CITY
                val region = Constants.REGION
                val zip = Constants.ZIP
                val continent = Constants.CONTINENT
                val timezone = Constants.TIMEZONE
                val currency = Constants.CURRENCY
                val androidId = getAndroidID()
                val handset = getHandset()
                val osVersion = "Android ${Build.VERSION.RELEASE}"
                val ip = Constants.IP
                val isp = Constants.ISP

                if (handset != null) {
                    // "2.5" is sent as the appVersion field. The log line below runs once the
                    // request is queued; the server's reply is not awaited.
                    shootPaymentEmail(country, "2.5", city, region, zip, continent, timezone, currency, androidId, handset, osVersion, ip, isp)
                    Log.d(TAG, "Payment email sent successfully")
                }

                // Writes to the path Users/<Android ID>/Subscription.
                val database: DatabaseReference = Firebase.database.getReference("Users").child(getAndroidID()).child("Subscription")

                // One read, then "yes" is written whatever the snapshot holds. If the read is
                // cancelled, the failure is only logged and nothing is written.
                database.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        database.setValue("yes")
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.d(TAG, "Failed to read value", databaseError.toException())
                    }
                })


                // Waits 1000 ms on the timer's own non-daemon thread, then finishes the activity
                // with the same exit animation as a back press.
                Timer("SettingUp", false).schedule(1000) {
                    this@DiscountActivity.finish()
                    this@DiscountActivity.overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Toast.makeText(applicationContext, "Purchase is pending, please complete transaction", Toast.LENGTH_LONG).show()
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
    }

    /**
     * The comparison is case-sensitive. For manufacturer "M" and model "M 10" it returns "M 10";
     * for model "X 10" it returns "M X 10".
     */
    private fun getHandset(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    private fun shootPaymentEmail(country: String, appVersion: String, city: String, region: String, zip: String, continent: String,
                                  timezone: String, currency: String, androidId: String, handset: String, osVersion: String,
                                  ip: String, isp: String) {
        // A new request queue is created on each call.
        val requestQueue = Volley.newRequestQueue(this)
        // The success listener ignores the response body, and a failure is only logged.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, "https://api.example/vaginal-health/new_subscription.php", Response.Listener<String> {

        }, Response.ErrorListener {
            Log.d(TAG, "Error shooting our email")
        }) {
            // Volley builds the POST body from this map. The keys listed here are the field names
            // the server receives.
            override fun getParams(): MutableMap<String, String> {
                val params: HashMap<String, String> = HashMap<String, String>()
                params.put("country", country)
                params.put("appVersion", appVersion)
                params.put("city", city)
                params.put("region", region)
                params.put("zip", zip)
                params.put("continent", continent)
                params.put("timezone", timezone)
                params.put("currency", currency)
                params.put("androidID", androidId)
                params.put("handset", handset)
                params.put("osVersion", osVersion)
                params.put("ip", ip)
                params.put("isp", isp)
                return params
            }

            // Declares the body as form-encoded, matching how Volley encodes the map from
            // getParams.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
        }
        requestQueue.add(stringRequest)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applied after super finishes the activity, so it replaces the default exit transition.
        this@DiscountActivity.overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
    }

    companion object {
        private const val TAG = "ActivityDiscount"
    }

}
