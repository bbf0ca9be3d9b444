/*
 * Exercises the paywall and discount screens as purchase listeners, handing store-format purchases
 * straight to onPurchasesUpdated. A completed purchase must post one mail, set the user's
 * Subscription to "yes" in the database file and finish the screen. Pending, cancelled and failed
 * results must change none of that. A last test sends a data message through
 * MyFirebaseMessagingService and looks for the main screen's log line.
 */
package com.lanrotix.vaginalhealth

import android.view.View
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    // A purchase as the store hands it in; only tests make one.
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.lanrotix.vaginalhealth","productId":"sku","purchaseTime":1,""" +
            """"purchaseState":$state,"purchaseToken":"token","acknowledged":false}""", "signature")

    /**
     * Delivers a billing result with this response code, as the billing client's callback would.
     * With no purchases the list passed is empty, not null.
     */
    private fun PurchasesUpdatedListener.hand(code: Int, vararg purchases: Purchase) =
        onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), purchases.toMutableList())

    // Hands a purchase to the screen; returns the payment mail, after the screen has closed.
    private fun purchaseMail(screen: PurchasesUpdatedListener): String {
        // Counting the outbox first limits the result to mails this purchase caused, and single()
        // fails if it caused none or more than one.
        val mailsBefore = TestDevice.mails().size
        // In the purchase JSON, state 0 makes Purchase report PURCHASED.
        screen.hand(BillingResponseCode.OK, purchase(0))
        // Waits for both the mail and the database change, since each arrives asynchronously. The
        // default ten seconds bound the wait.
        TestDevice.waitFor { TestDevice.mails().size > mailsBefore && TestDevice.user("free-user")!!.optString("Subscription") == "yes" }
        TestDevice.waitFor(3) { (screen as android.app.Activity).isFinishing }
        assertTrue((screen as android.app.Activity).isFinishing)
        assertEquals("yes", TestDevice.user("free-user")!!.getString("Subscription"))
        return TestDevice.mails().drop(mailsBefore).single()
    }

    @Test
    fun trialPurchaseSubscribesAndUnlocksTheMainScreen() {
        TestDevice.use("free-user", "free-user" to "no")
        val main = TestDevice.start(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.viewUpgrade).visibility)
        main.findViewById<View>(R.id.crdUpgrade).performClick()
        val paywall = TestDevice.start(AccessAllArticlesActivity::class.java, TestDevice.next(main))

        paywall.findViewById<View>(R.id.btnStartFreeTrial).performClick()
        // The click is expected only to show this toast. purchaseMail then hands the purchase in
        // directly.
        assertEquals("Sorry, Subscription not Supported. Please Update Play Store", ShadowToast.getTextOfLatestToast())
        // The first line of each mail holds its method and target, and the paywall and the
        // discount screen each post to their own.
        assertEquals("POST vendor.example/vaginal-health/mailers/new-subscription.php", purchaseMail(paywall).lines()[0])
        // The main screen is still alive behind the finished paywall, and it must hide the upgrade
        // card once the record reads "yes".
        assertEquals(View.GONE, main.findViewById<View>(R.id.viewUpgrade).visibility)
    }

    @Test
    fun backOnThePaywallOffersTheDiscountWhichSubscribesToo() {
        TestDevice.use("free-user", "free-user" to "no")
        val paywall = TestDevice.start(AccessAllArticlesActivity::class.java)
        paywall.onBackPressed()
        val discount = TestDevice.start(DiscountActivity::class.java, TestDevice.next(paywall))
        assertTrue(paywall.isFinishing)

        discount.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals("Sorry, Subscription not Supported. Please Update Play Store", ShadowToast.getTextOfLatestToast())
        assertEquals("POST api.example/vaginal-health/new_subscription.php", purchaseMail(discount).lines()[0])
    }

    @Test
    fun pendingPurchaseToastsAndCancelledOrFailedOnesChangeNothing() {
        TestDevice.use("free-user", "free-user" to "no")
        for (screen in listOf(TestDevice.start(AccessAllArticlesActivity::class.java), TestDevice.start(DiscountActivity::class.java))) {
            // State 4 in the JSON makes Purchase report PENDING, which must bring up the pending
            // toast.
            screen.hand(BillingResponseCode.OK, purchase(4))
            assertEquals("Purchase is pending, please complete transaction", ShadowToast.getTextOfLatestToast())
            screen.hand(BillingResponseCode.USER_CANCELED)
            screen.hand(BillingResponseCode.ERROR)
            // Allows real time and a looper second for any delayed write or finish to happen
            // before the asserts.
            Thread.sleep(1500)
            TestDevice.idle()
            assertEquals("no", TestDevice.user("free-user")!!.getString("Subscription"))
            assertFalse((screen as android.app.Activity).isFinishing)
        }
        val discount = TestDevice.start(DiscountActivity::class.java)
        discount.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(discount.isFinishing)
    }

    @Test
    fun dataMessageReachesTheMainScreen() {
        TestDevice.use("sample-subscriber")
        TestDevice.start(MainActivity::class.java)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "New article").build())
        TestDevice.idle()
        assertTrue(ShadowLog.getLogsForTag("ActivityMain").any { it.msg == "Data: New article" })
    }
}
