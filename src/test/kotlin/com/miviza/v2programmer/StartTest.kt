/*
 * Checks under Robolectric that the launcher activity opens on the sign-in fragment, with the user
 * name and password hints and the sign-in button label.
 */
package com.miviza.v2programmer

import android.widget.Button
import android.widget.EditText
import com.miviza.v2programmer.ui.activity.LauncherActivity
import com.miviza.v2programmer.ui.fragment.login.SignInFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsOnSignIn() {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is SignInFragment)
        assertEquals("User name", activity.findViewById<EditText>(R.id.edtUserName).hint)
        assertEquals("Password", activity.findViewById<EditText>(R.id.edtPassword).hint)
        // getText returns the text as it was set, not as an all-caps style draws it, so the label
        // itself must be upper case.
        assertEquals("SIGN IN", activity.findViewById<Button>(R.id.btnSignIn).text)
    }
}
