// Stand-in for the Firebase Realtime Database client and its server (see stubs/firebase): the entry
// object that the client's Kotlin extensions hang on.
package com.google.firebase.ktx

object Firebase
