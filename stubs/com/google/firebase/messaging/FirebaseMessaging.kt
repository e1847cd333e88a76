// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging): the real one needs Google
// Play services and Firebase's servers. It keeps the topics the app subscribes to; no message arrives.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    val topics = HashSet<String>()

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
