/*
 * Checks first-install handling: a device with no record is located, an install mail is posted and
 * a record is saved. A known device gets neither the mail nor a new record. The location is read
 * from the geolocation table in the "stub.dir" directory. One test cuts that table to its first
 * line to make the lookup fail, and restores it in finally.
 */
package com.lanrotix.vaginalhealth

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    // starts the activity on a device with no record, before any location is known, and returns the one mail it sends
    private fun installationMailFrom(activity: Class<out Activity>): String {
        TestDevice.use("new-device")
        // Constants outlives each test, so CITY is emptied to present a device with no known
        // location.
        Constants.CITY = ""
        val mailsBefore = TestDevice.mails().size
        TestDevice.start(activity)
        TestDevice.waitFor { TestDevice.mails().size > mailsBefore }
        return TestDevice.mails().drop(mailsBefore).single()
    }

    @Test
    fun newUserIsLocatedMailedAndRecorded() {
        val mail = installationMailFrom(CheckSubscriptionActivity::class.java)
        assertEquals("Coimbra", Constants.CITY)
        assertEquals("Portugal", Constants.COUNTRY)
        assertEquals(40.2033, Constants.LATITUDE, 0.0)
        assertEquals("POST installs.example/vaginal-health/mailers/new-install.php", mail.lines()[0])
        // Mail bodies are matched as whole "key: value" lines.
        assertEquals(true, mail.contains("androidID: new-device\n"))
        assertEquals(true, mail.contains("city: Coimbra\n"))

        // The record is saved seconds after the mail, so this waits up to 8 s for it.
        TestDevice.waitFor(8) { TestDevice.user("new-device") != null }
        val user = TestDevice.user("new-device")!!
        assertEquals("Coimbra", user.getString("City"))
        assertEquals("Loopback Telecom", user.getString("ISP"))
        assertEquals("no", user.getString("Subscription"))
        assertEquals("2.5", user.getString("AppVersion"))
    }

    @Test
    fun mainScreenMailsAnUnrecordedUserWithTheLocation() {
        val mail = installationMailFrom(MainActivity::class.java)
        assertEquals("POST mailer.example/vaginal-health/mailers/new-install.php", mail.lines()[0])
        assertEquals(true, mail.contains("city: Coimbra\n"))
    }

    @Test
    fun returningUserGetsNoMailAndNoNewRecord() {
        TestDevice.use("sample-subscriber")
        val mailsBefore = TestDevice.mails().size
        val record = TestDevice.user("sample-subscriber").toString()
        TestDevice.start(CheckSubscriptionActivity::class.java)

        // Six real seconds cover the delayed record write seen for a new device. After that, both
        // the outbox count and the record text must be unchanged.
        Thread.sleep(6000)
        TestDevice.idle()
        assertEquals(mailsBefore, TestDevice.mails().size)
        assertEquals(record, TestDevice.user("sample-subscriber").toString())
    }

    @Test
    fun failedGeolocationLeavesConstantsAsTheyWere() {
        val table = File(System.getProperty("stub.dir"), "geolocation.tsv")
        val rows = table.readText()
        table.writeText(rows.lines()[0] + "\n")
        try {
            TestDevice.use("sample-subscriber")
            Constants.CITY = "Before"
            // Known values go into both fields, so any write by the failed lookup would show in
            // the asserts.
            Constants.COUNTRY = ""
            TestDevice.start(CheckSubscriptionActivity::class.java)
            Thread.sleep(2000)
            TestDevice.idle()
            assertEquals("Before", Constants.CITY)
            assertEquals("", Constants.COUNTRY)
        } finally {
            // Restored even when an assert fails, because later tests read the same table.
            table.writeText(rows)
        }
    }
}
