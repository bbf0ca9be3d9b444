package com.lanrotix.vaginalhealth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

// The device's part in tests: a copy of the sample database, an ANDROID_ID, the main looper run.
object TestDevice {
    lateinit var database: File

    fun use(androidId: String, vararg users: Pair<String, String?>) {
        database = File.createTempFile("database", ".json").apply { deleteOnExit() }
        val json = JSONObject(File("stubs/firebase/database.json").readText())
        for ((id, subscription) in users) json.getJSONObject("Users").put(id, JSONObject().put("AppVersion", "2.5").putOpt("Subscription", subscription))
        database.writeText(json.toString())
        System.setProperty("firebase.database.file", database.path)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }

    fun user(androidId: String): JSONObject? = JSONObject(database.readText()).getJSONObject("Users").optJSONObject(androidId)

    // runs what is due on the main thread, with a second of frames for layouts and animations
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    // runs the main thread until the condition holds, for answers that come over the network
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 1000L * seconds
        while (!condition() && System.currentTimeMillis() < end) { Thread.sleep(100); idle() }
    }

    // the stand-in server's outbox: one file a mail
    fun mails(): List<String> = File(System.getProperty("stub.dir"), "outbox").listFiles()!!.sorted().map { it.readText() }

    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().get().also { idle() }

    fun next(activity: Activity): Intent? = shadowOf(activity.application).nextStartedActivity

    // the titles of all the list's cards, laid out on a screen tall enough to hold them
    fun RecyclerView.titles(id: Int): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST))
        layout(left, top, right, top + measuredHeight)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    }
}
