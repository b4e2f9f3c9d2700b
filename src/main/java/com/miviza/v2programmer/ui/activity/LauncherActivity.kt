/*
 * Shows the sign-in fragment in the launcher layout.
 */
package com.miviza.v2programmer.ui.activity

import android.os.Bundle
import com.miviza.v2programmer.R
import com.miviza.v2programmer.ui.fragment.login.SignInFragment

/**
 * The app's start: shows the sign-in screen.
 */
class LauncherActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        // On recreation the fragment manager restores the sign-in fragment itself, and adding one
        // again would stack a second.
        if (savedInstanceState == null) addFragment(SignInFragment(), false)
    }
}
