/*
 * Shared Android helpers: a connectivity check, one tracked full-screen loading dialog, and a
 * logout that clears the stored auth token and opens the launcher screen. Both loader methods lock
 * on this object.
 */
package com.miviza.v2programmer.help

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.Window
import android.widget.Toast
import com.miviza.v2programmer.R
import com.miviza.v2programmer.ui.activity.LauncherActivity

object Utilities {
    fun isOnline(context: Context?): Boolean {
        val networkInfo =
            (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
        // A network that is still connecting counts as online; a null context or missing service
        // gives false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    private var dialog: Dialog? = null

    @Synchronized
    fun showLoader(activity: Activity?) {
        if (activity != null) {
            // Dismisses any earlier loader first, so replacing it leaves no old dialog stranded on
            // screen.
            hideLoader()
            dialog = Dialog(activity, android.R.style.Theme_Translucent)
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog?.setContentView(R.layout.loader)
            dialog?.setCancelable(false)
            dialog?.show()
        }
    }

    @Synchronized
    fun hideLoader() {
        dialog?.dismiss()
    }

    fun logout(activity: Activity?) {
        Toast.makeText(activity, activity?.resources?.getString(R.string.session_expired), Toast.LENGTH_SHORT)
            .show()
        hideLoader()
        // Removes only the auth token, then opens the launcher and finishes the current activity.
        Preferences.prefs?.clearValue(Constants.AUTH_TOKEN)
        activity?.startActivity(Intent(activity, LauncherActivity::class.java))
        activity?.finish()
    }
}
