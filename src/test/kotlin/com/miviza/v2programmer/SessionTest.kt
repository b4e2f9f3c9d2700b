/*
 * Checks sign-in, the dashboard's screens, sign-out, session expiry and the support screen. Each
 * test starts from the launcher or from a dashboard started after signIn. Sign-in outcomes are
 * read from the error dialog, the stored token and property id, and the next activity started.
 * Sign-out and expiry both clear the token and leave for the launcher while the dashboard
 * finishes.
 */
package com.miviza.v2programmer

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.ui.activity.DashBoardActivity
import com.miviza.v2programmer.ui.activity.LauncherActivity
import com.miviza.v2programmer.ui.fragment.elevator.AllElevatorListFragment
import com.miviza.v2programmer.ui.fragment.getallModule.AllModuleListFragment
import com.miviza.v2programmer.ui.fragment.login.SignOutFragment
import com.miviza.v2programmer.ui.fragment.login.SupportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SessionTest : AppTest() {

    private fun typeAndSignIn(activity: LauncherActivity, user: String, password: String) {
        activity.findViewById<EditText>(R.id.edtUserName).setText(user)
        activity.findViewById<EditText>(R.id.edtPassword).setText(password)
        activity.findViewById<Button>(R.id.btnSignIn).performClick()
    }

    /**
     * Reads app strings, so the assertions follow the resources instead of fixed text.
     */
    private fun strings(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun signInChecksFieldsAndNetworkBeforeAsking() {
        val activity = start(LauncherActivity::class.java)
        // A user name of one space is refused as empty.
        typeAndSignIn(activity, " ", "install123")
        assertEquals(strings(R.string.enter_user_name), dialogMessage())
        typeAndSignIn(activity, "installer", "")
        assertEquals(strings(R.string.enter_password), dialogMessage())
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The fields are valid now, so only the missing network stops the request.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        typeAndSignIn(activity, "installer", "install123")
        assertEquals(strings(R.string.no_internet), dialogMessage())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        typeAndSignIn(start(LauncherActivity::class.java), "installer", "wrong")
        // The server's failure message reaches the dialog, and no token is saved.
        assertEquals("Unable to log in with provided credentials.", dialogMessage())
        assertNull(Preferences.getPrefs().getString(Constants.AUTH_TOKEN, null))
    }

    @Test
    fun signInOpensDashboard() {
        val activity = start(LauncherActivity::class.java)
        typeAndSignIn(activity, "installer", "install123")
        // Success starts the next activity, finishes the launcher and stores a token and property
        // id 7.
        waitFor("the dashboard") { shadowOf(activity).nextStartedActivity != null }
        assertTrue(activity.isFinishing)
        assertTrue(Preferences.getPrefs().getString(Constants.AUTH_TOKEN, "")!!.isNotEmpty())
        assertEquals(7, Preferences.getPrefs().getInt(Constants.PROPERTY_ID, 0))
    }

    private fun dashboard(): DashBoardActivity {
        // Signs in first, so the dashboard starts with a token and property id.
        signIn()
        return start(DashBoardActivity::class.java)
    }

    /** Taps the view and waits for the screen it opens. */
    private fun DashBoardActivity.open(viewId: Int, screen: Class<*>) {
        findViewById<View>(viewId).performClick()
        waitFor(screen.simpleName) { screen.isInstance(supportFragmentManager.findFragmentById(R.id.container)) }
    }

    @Test
    fun dashboardOpensEachScreen() {
        val activity = dashboard()
        activity.open(R.id.textViewInstallNewDevice, AllModuleListFragment::class.java)
        // Back between taps returns to the dashboard, so each tile or footer item opens from
        // there.
        activity.onBackPressed()
        activity.open(R.id.textViewElevator, AllElevatorListFragment::class.java)
        activity.onBackPressed()
        activity.open(R.id.footerAccount, SignOutFragment::class.java)
        activity.onBackPressed()
        activity.open(R.id.footerSupport, SupportFragment::class.java)
    }

    @Test
    fun signOutClearsTokenAndReturnsToSignIn() {
        val activity = dashboard()
        activity.open(R.id.footerAccount, SignOutFragment::class.java)
        activity.findViewById<Button>(R.id.btnSignOut).performClick()
        // Sign-out acts on the click with no server wait: toast, cleared token and launcher
        // started.
        assertEquals(strings(R.string.session_expired), ShadowToast.getTextOfLatestToast())
        assertNull(Preferences.getPrefs().getString(Constants.AUTH_TOKEN, null))
        assertEquals(LauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unauthorizedReplyEndsSession() {
        signIn()
        // Overwrites the token with one the server rejects, so opening the module list then ends
        // the session.
        Preferences.getPrefs().saveValue(Constants.AUTH_TOKEN, "expired")
        val activity = start(DashBoardActivity::class.java)
        activity.findViewById<TextView>(R.id.textViewInstallNewDevice).performClick()
        // The rejected reply clears the token and starts the next activity while the dashboard
        // finishes.
        waitFor("the sign-in screen") { shadowOf(activity).nextStartedActivity != null }
        assertNull(Preferences.getPrefs().getString(Constants.AUTH_TOKEN, null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun supportCopiesEmail() {
        val activity = dashboard()
        activity.open(R.id.footerSupport, SupportFragment::class.java)
        activity.findViewById<Button>(R.id.btnSupportEmailCopy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the support_email string, followed by the copy_clip toast.
        assertEquals(strings(R.string.support_email), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(strings(R.string.copy_clip), ShadowToast.getTextOfLatestToast())
    }
}
