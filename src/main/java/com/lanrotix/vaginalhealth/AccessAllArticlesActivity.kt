/*
 * Sells a subscription with a trial through Play Billing. On create it connects the billing
 * client, and once setup reports OK it queries the single subscription SKU to put its price into
 * the subtitle. The start-trial button queries the same SKU again and launches the billing flow.
 * Results arrive in onPurchasesUpdated, which hands each purchase to handlePurchase. For a
 * purchased, not yet acknowledged subscription it acknowledges it, posts device and location
 * fields to a server, writes "yes" under the device's Subscription node in Firebase, and finishes
 * after one second. Back navigation opens DiscountActivity instead of returning.
 */
package com.lanrotix.vaginalhealth

import android.annotation.SuppressLint
import android.content.Intent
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
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.Timer
import java.util.TimerTask

class AccessAllArticlesActivity : AppCompatActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Assigned in setupBillingClient during onCreate; the query, purchase and acknowledge methods
     * all use it, and reading it before that assignment throws.
     */
    private lateinit var billingClient: BillingClient

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_all_articles)

        Log.d(TAG, "Android ID: " + getAndroidID());

        // The price query does not run here directly; it waits for the asynchronous connection to
        // report OK.
        setupBillingClient()

        findViewById<MaterialCardView>(R.id.btnClose).setOnClickListener {
            onBackPressed()
        }

        findViewById<MaterialCardView>(R.id.btnStartFreeTrial).setOnClickListener {
            launchPurchaseFlow()
        }
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidID(): String {
        // This value keys the Firebase user node and is also sent to the server, so both are tied
        // to the same per-device identifier.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun setupBillingClient() {
        // Registering this activity as the listener routes purchase results to onPurchasesUpdated;
        // enablePendingPurchases is what allows the PENDING branch in handlePurchase to occur.
        billingClient =
            BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On any other setup result nothing more happens, and the subtitle keeps the text
                // from the layout.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    Log.i(TAG, "Billing service is ready to use")
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only logged; startConnection is not called again here.
                Log.i(TAG, "Billing service disconnected")
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun querySkuDetails() {
        // The list holds one SKU id, and the same id is written again in launchPurchaseFlow, so
        // the two must match.
        val skuList = ArrayList<String>()
        skuList.add("vaginalhealth_subscription_3_day_trial")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        // Subscription support is checked before querying; when it is missing, a toast is shown
        // instead.
        val responseCode =
            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode

        if (responseCode == BillingClient.BillingResponseCode.OK) {

            // Query the skuDetails in an asynchronous way
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.isNotEmpty()) {

                    // Use only the first item from the list
                    val skuPrice: String? = skuDetailsList[0].price

                    // Display the price
                    val subtitle = getString(R.string.subscribe_subtitle_2).replace("???", skuPrice!!)
                    // Every "???" in the subtitle resource is replaced by the store's formatted
                    // price, so a subtitle like "then ??? a month" with price "$4.99" reads "then
                    // $4.99 a month".
                    val skuSubtitle = findViewById<TextView>(R.id.txtSubscribeSubtitle2)
                    skuSubtitle.text = subtitle
                }
            }
        } else {
            Toast.makeText(
                applicationContext,
                "Sorry, Subscription not Supported. Please Update Play Store",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun launchPurchaseFlow() {
        val skuList = ArrayList<String>()
        skuList.add("vaginalhealth_subscription_3_day_trial")
        // This repeats the SKU query because BillingFlowParams needs a SkuDetails object, and the
        // price lookup keeps none.
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        val responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    // Use only the first item from the list
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                    // The outcome does not come back here; Play delivers it to onPurchasesUpdated.
                    billingClient.launchBillingFlow(this, flowParams)
                }
            }
        } else {
            Toast.makeText(
                applicationContext,
                "Sorry, Subscription not Supported. Please Update Play Store",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchase: MutableList<Purchase>?
    ) {
        // OK with a null list fails this test and is not USER_CANCELED, so it falls to the last
        // branch.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            for (purchase_item in purchase) {
                handlePurchase(purchase_item)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User cancelled the purchase flow")
        } else {
            val responseCode = billingResult.responseCode
            // For example, OK with a null list logs "onPurchaseUpdated error: 0".
            Log.i(TAG, "onPurchaseUpdated error: $responseCode")
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only the PURCHASED and PENDING states lead to any action; other states are ignored.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // An acknowledged purchase is skipped entirely, so the server post, Firebase write and
            // auto-close happen only while the purchase is still unacknowledged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                // The acknowledgement result is delivered to onAcknowledgePurchaseResponse on this
                // activity.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)

                // Location and network fields are read from Constants as they stand at this
                // moment.
                val country: String = Constants.COUNTRY
                val city: String = Constants.CITY
                val region: String = Constants.REGION
                val zip: String = Constants.ZIP
                val continent: String = Constants.CONTINENT
                val timezone: String = Constants.TIMEZONE
                val currency: String = Constants.CURRENCY
                val androidID: String = getAndroidID()
                val handset: String = getHandset()
                // For example, release "13" gives "Android 13".
                val osVersion = ("Android " + Build.VERSION.RELEASE)
                val ip = Constants.IP
                val isp = Constants.ISP

                if (handset != null) {
                    // The app version is sent as the literal "2.5", not BuildConfig.VERSION_NAME.
                    shootPaymentEmail(
                        country, "2.5", city, region, zip, continent, timezone, currency, androidID,
                        handset, osVersion, ip, isp
                    )

                    // Logged once the request is queued; the send itself happens asynchronously.
                    Log.d(TAG, "Payment email sent successfully")
                }

                val database = Firebase.database
                // The path is Users/<Android ID>/Subscription.
                val myRef = database.getReference("Users").child(getAndroidID()).child("Subscription")
                // Read once, then mark the subscription as active
                myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // The value is written whatever the snapshot holds; the read only decides
                        // when the write happens.
                        myRef.setValue("yes")
                    }

                    // When the read is cancelled, nothing is written.
                    override fun onCancelled(error: DatabaseError) {
                        // Failed to read value
                        Log.d(TAG, "Failed to read value", error.toException())
                    }
                })

                // Close the activity after 1 second
                val timer: Timer?
                timer = Timer("SettingUp", false)
                // The task runs once, after 1000 ms, on the timer's own non-daemon thread.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        finish()
                        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
                    }
                }, 1000)
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Toast.makeText(
                applicationContext,
                "Purchase is pending, please complete transaction",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // The response code is read but not used.
        billingResult.responseCode
    }

    private fun getHandset(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // For example, manufacturer "Google" with model "Pixel 7" gives "Google Pixel 7", and a
        // model that already starts with the manufacturer name is returned unchanged.
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    private fun shootPaymentEmail(
        country: String,
        appVersion: String,
        city: String,
        region: String,
        zip: String,
        continent: String,
        timezone: String,
        currency: String,
        androidID: String,
        handset: String,
        osVersion: String,
        ip: String,
        isp: String,
    ) {
        // Each call creates a new request queue.
        val queue = Volley.newRequestQueue(this)
        val url = "https://vendor.example/vaginal-health/mailers/new-subscription.php"

        // The success listener is empty; only failures are logged.
        val stringRequest: StringRequest = object : StringRequest(Method.POST,
            url,
            Response.Listener {

            },
            Response.ErrorListener { Log.d(TAG, "Error shooting our email") }) {
            // The form-encoded content type makes Volley send the getParams map as body fields.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }

            override fun getParams(): Map<String, String> {
                // The map carries 13 fields, matching the method's parameters one to one.
                val params: MutableMap<String, String> = java.util.HashMap()
                params["country"] = country
                params["appVersion"] = appVersion
                params["city"] = city
                params["region"] = region
                params["zip"] = zip
                params["continent"] = continent
                params["timezone"] = timezone
                params["currency"] = currency
                params["androidID"] = androidID
                params["handset"] = handset
                params["osVersion"] = osVersion
                params["ip"] = ip
                params["isp"] = isp

                return params
            }
        }

        queue.add(stringRequest)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back always leads to DiscountActivity, and finish removes this screen from the stack.
        val intent = Intent(this, DiscountActivity::class.java)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    companion object {
        /**
         * Log tag used by every log call in this activity.
         */
        private const val TAG = "ActivityAccessAll"
    }
}
