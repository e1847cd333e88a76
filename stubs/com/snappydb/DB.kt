// Stand-in for SnappyDB (com.snappydb): the served AAR runs only on Android's native libraries. A small
// key-value store kept in the app's private SharedPreferences.
package com.snappydb

import android.content.Context

class DB(context: Context) {
    private val prefs = context.getSharedPreferences("snappydb", Context.MODE_PRIVATE)

    fun exists(key: String) = prefs.contains(key)

    fun get(key: String): String = prefs.getString(key, null) ?: throw SnappydbException("No existe la llave $key")

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    // Every put is already written: nothing stays open.
    fun close() {}

    fun destroy() {
        prefs.edit().clear().commit()
    }
}

object DBFactory {
    fun open(context: Context) = DB(context)
}

class SnappydbException(message: String) : Exception(message)
