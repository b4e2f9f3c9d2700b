package com.miviza.v2programmer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import com.miviza.guest.data.Api.ApiHelper
import com.miviza.stubs.InstallServer
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Dialogs
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.modules.BluetoothHandler
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import java.lang.reflect.Proxy

/**
 * Runs the app in Robolectric against the install server stand-in. The app keeps some state in
 * statics, which outlive one test in the same sandbox; they are cleared before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: InstallServer

    @Before
    fun startHost() {
        server = InstallServer.shared()
        server.reset()
        Constants.BASE_URL = server.url()
        Dialogs.dialog = null
        BluetoothHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Ends the test only once every server call it started has been answered and its reply
     * handled, so that no reply reaches the next test. OkHttp counts a call as running until its
     * reply has been handed to Retrofit, which posts it to the main looper; handling a reply may
     * start another call.
     */
    @After
    fun answerEveryCall() {
        val handler = Proxy.getInvocationHandler(ApiHelper.service)
        val retrofit = handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as Retrofit
        val calls = (retrofit.callFactory() as OkHttpClient).dispatcher()
        do {
            waitFor("every server call answered") { calls.runningCallsCount() + calls.queuedCallsCount() == 0 }
            shadowOf(Looper.getMainLooper()).idle()
        } while (calls.runningCallsCount() + calls.queuedCallsCount() > 0)
    }

    /** Signs in as the stand-in's user would, storing the token and property id. */
    fun signIn() {
        val token = server.signIn("installer", "install123")
        Preferences.getPrefs().saveValue(Constants.AUTH_TOKEN, token)
        Preferences.getPrefs().saveValue(Constants.PROPERTY_ID, 7)
    }

    /** Runs the main looper until the condition holds, while replies come in from the server. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** The message of the app's error dialog, once one shows; the dialog is closed. */
    fun dialogMessage(): String {
        waitFor("a dialog") { Dialogs.dialog?.isShowing == true }
        val message = Dialogs.dialog!!.findViewById<TextView>(R.id.txtErrorMsg).text.toString()
        Dialogs.dialog!!.dismiss()
        return message
    }
}
