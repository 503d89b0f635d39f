/*
 * Wraps the default SharedPreferences. getInstance builds a fresh store around the application
 * instance on each call, or returns null when there is none. Values come back with the type they
 * were stored as, and are written through the setter that matches their runtime type.
 */
package com.priletro.phonecolorcaller.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.priletro.phonecolorcaller.AppPhoneColorCaller

/**
 * The app's settings, kept in its default SharedPreferences.
 */
class PreferenceStore(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        fun getInstance(): PreferenceStore? {
            return AppPhoneColorCaller.getAppInstance()?.let { PreferenceStore(it) }
        }
    }

    /**
     * Returns whatever is stored under the key, whatever its type, else the default.
     */
    fun getValue(key: String, default: Any): Any {
        // all returns the stored object itself, so an Int comes back as Int whatever the default's
        // type.
        return preferences.all[key] ?: default
    }

    fun putValue(key: String, value: Any) {
        val editor = preferences.edit()
        // Types without a setter of their own are stored as text, so a Double 2.5 becomes the
        // String "2.5".
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
