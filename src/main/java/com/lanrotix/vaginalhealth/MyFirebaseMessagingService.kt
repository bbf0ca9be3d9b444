/*
 * Relays each data message within this process only, as a LocalBroadcastManager broadcast with
 * action "MyData". Its "message" extra is the payload's "message" entry, or null when the payload
 * has none.
 */
package com.lanrotix.vaginalhealth

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Hands each data message's "message" to MainActivity's "MyData" receiver.
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent("MyData")
        intent.putExtra("message", remoteMessage.data["message"])
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
