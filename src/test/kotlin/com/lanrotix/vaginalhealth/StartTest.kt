/*
 * Checks the launcher's routing: a subscriber goes to the main screen, while a "no" subscription,
 * a record without a Subscription field, or no record at all goes to the free-access screen. It
 * then checks that screen's two buttons.
 */
package com.lanrotix.vaginalhealth

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Each call resets the database and ANDROID_ID, so the four cases are independent. It returns
     * null when nothing was started.
     */
    private fun routeOf(androidId: String, vararg users: Pair<String, String?>): String? {
        TestDevice.use(androidId, *users)
        val launcher = TestDevice.start(CheckSubscriptionActivity::class.java)
        return TestDevice.next(launcher)?.component?.className
    }

    @Test
    fun routesBySubscription() {
        assertEquals(MainActivity::class.java.name, routeOf("sample-subscriber"))
        assertEquals(FreeFullAccessActivity::class.java.name, routeOf("free-user", "free-user" to "no"))
        // A null subscription makes putOpt leave the field out, so this record holds only
        // AppVersion.
        assertEquals(FreeFullAccessActivity::class.java.name, routeOf("no-subscription-field", "no-subscription-field" to null))
        assertEquals(FreeFullAccessActivity::class.java.name, routeOf("new-device"))
        TestDevice.waitFor(8) { TestDevice.user("new-device") != null } // the new user's record, saved 5 s later
    }

    @Test
    fun freeFullAccessOffersTheTrialOrGoesOnToMain() {
        TestDevice.use("free-user", "free-user" to "no")
        val screen = TestDevice.start(FreeFullAccessActivity::class.java)
        screen.findViewById<View>(R.id.btnStartFreeTrial).performClick()
        assertEquals(AccessAllArticlesActivity::class.java.name, TestDevice.next(screen)?.component?.className)
        screen.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(MainActivity::class.java.name, TestDevice.next(screen)?.component?.className)
        assertTrue(screen.isFinishing)
    }
}
