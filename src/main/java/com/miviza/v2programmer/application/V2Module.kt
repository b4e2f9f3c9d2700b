/*
 * Application class that stores itself in appContext, initialises Preferences and, on Android 8.0
 * and later, creates the DFU notification channel.
 */
package com.miviza.v2programmer.application

import android.app.Application
import android.content.Context
import android.os.Build

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.miviza.v2programmer.help.Preferences

import no.nordicsemi.android.dfu.DfuServiceInitiator

class V2Module : MultiDexApplication() {

    var context: Context? = null
    val CONNECTED_DEVICE_CHANNEL : String = "connected_device_channel"
    val FILE_SAVED_CHANNEL : String = "file_saved_channel"
    val PROXIMITY_WARNINGS_CHANNEL: String = "proximity_warnings_channel"

    companion object {
        /**
         * Reading appContext before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Application
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        Preferences.initPreferences(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this)
        }
    }
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, which precedes onCreate, so secondary dex classes load before
        // startup code.
        MultiDex.install(this);
    }

}
