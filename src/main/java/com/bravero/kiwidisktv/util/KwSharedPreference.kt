/*
 * Stores and reads small per-app values in one private Android SharedPreferences file, used as a
 * singleton object. Named setters and getters cover a device id, a TV connection code, a user id
 * and a user name by passing fixed keys to the generic string helpers. The generic put and get
 * helpers, for strings, ints, longs and booleans, each reopen the same file by name, so no
 * preferences handle is cached and no call order is required. Values persist across launches until
 * removeAllPreferences wipes the whole file.
 */
package com.bravero.kiwidisktv.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object KwSharedPreference {
    /**
     * File name shared by every read, write and clear here; changing it makes all earlier stored
     * values unreachable.
     */
    private var defaultPreferencesName = "com.bravero.kiwidisktv"

    /**
     * Key strings are the on-disk identity: renaming one makes getters return the empty default
     * for data saved under the old key.
     */
    private const val DEVICE_ID: String = "device_id"

    fun setDeviceId(context: Context, data: String) {
        putString(context, DEVICE_ID, data)
    }

    fun getDeviceId(context: Context): String {
        // An empty result means either never set or set to an empty string; callers cannot tell
        // these apart.
        return getString(context, DEVICE_ID, "")
    }

    private const val TV_CONNECTION_CODE: String = "tv_connect_code"

    fun setTvConnectCode(context: Context, data: String) {
        putString(context, TV_CONNECTION_CODE, data)
    }

    fun getTvConnectCode(context: Context): String {
        return getString(context, TV_CONNECTION_CODE, "")
    }


    private const val USER_ID: String = "user_id"

    fun setUserId(context: Context, data: String) {
        putString(context, USER_ID, data)
    }

    fun getUserId(context: Context): String {
        return getString(context, USER_ID, "")
    }


    private const val USER_NAME: String = "user_name"

    fun setUserName(context: Context, data: String) {
        putString(context, USER_NAME, data)
    }

    fun getUserName(context: Context): String {
        return getString(context, USER_NAME, "")
    }

    fun putString(context: Context, key: String, data: String) {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        // The KTX edit block applies asynchronously: memory updates at once, so an immediate
        // getString sees the value, but the disk write may finish later.
        sharedPreferences.edit { putString(key, data) }
    }

    fun putLong(context: Context, key: String, data: Long) {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        sharedPreferences.edit { putLong(key, data) }
    }

    fun putInt(context: Context, key: String, data: Int) {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        sharedPreferences.edit { putInt(key, data) }
    }

    fun putBoolean(context: Context, key: String, data: Boolean) {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        sharedPreferences.edit { putBoolean(key, data) }
    }

    fun getString(context: Context, key: String, defaultData: String): String {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        // The Java return type is nullable, so the result is asserted non-null; a missing key
        // yields defaultData, while a key saved with another type makes the platform throw
        // ClassCastException.
        return sharedPreferences.getString(key, defaultData)!!
    }

    fun getInt(context: Context, key: String, defaultData: Int): Int {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        return sharedPreferences.getInt(key, defaultData)
    }

    fun getLong(context: Context, key: String, defaultData: Long): Long {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        return sharedPreferences.getLong(key, defaultData)
    }

    fun getBoolean(context: Context, key: String, defaultData: Boolean): Boolean {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, defaultData)
    }

    fun removeAllPreferences(context: Context): Boolean {
        val sharedPreferences =
            context.getSharedPreferences(defaultPreferencesName, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()

        editor.clear()

        // commit writes synchronously and returns whether the disk write succeeded; clear drops
        // every key, typed values included.
        return editor.commit()
    }
}
