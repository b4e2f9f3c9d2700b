/*
 * Drives the details screen of the room 101 module through its test, sync, read and update
 * buttons, with one advertised LockModule and the server's record for module 1. Each test reaches
 * the screen as a user does, from the dashboard through the module list. It then checks what the
 * module received, what the server stored and what the screen or a dialog shows.
 */
package com.miviza.v2programmer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.miviza.stubs.LockModule
import com.miviza.v2programmer.modules.BluetoothHandler
import com.miviza.v2programmer.modules.DfuService
import com.miviza.v2programmer.ui.activity.DashBoardActivity
import com.miviza.v2programmer.ui.fragment.getallModule.AllModuleListFragment
import com.miviza.v2programmer.ui.fragment.login.SignOutFragment
import com.miviza.v2programmer.ui.fragment.module_details.ModuleDetails
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class DetailsTest : AppTest() {

    private lateinit var activity: DashBoardActivity
    private lateinit var module: LockModule

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Fails at once, through !!, when no fragment is shown or the id is not in its view.
     */
    private fun view(id: Int): View = shown()!!.requireView().findViewById<View>(id)!!

    /** Opens room 101's details as a user does, from the module list. */
    private fun openDetails() {
        // Kept in a field so tests can read what the module received and set how it behaves.
        module = LockModule("A1B2C3D4E5F6", "PK101", false).advertise()
        signIn()
        activity = start(DashBoardActivity::class.java)
        activity.findViewById<TextView>(R.id.textViewInstallNewDevice).performClick()
        // The list loads from the server, so rows appear only after its reply has been handled on
        // the main looper.
        waitFor("the modules") {
            (shown() as? AllModuleListFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerModule)
                ?.findViewHolderForAdapterPosition(0) != null
        }
        (view(R.id.recyclerModule) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the module details") { shown() is ModuleDetails && shown()!!.view != null }
    }

    private fun press(id: Int) = (view(id) as Button).performClick()

    @Test
    fun testShowsSuccessBannerAndUploadsBattery() {
        openDetails()
        press(R.id.buttonTest)
        waitFor("the success banner") { view(R.id.constraintSuccess).visibility == View.VISIBLE }
        // The module got exactly one write, the test payload for module 1, whose server record is
        // checked next.
        assertTrue(module.received.single().startsWith("set:test:1:"))
        waitFor("the battery level") { server.module(1).has("battery_level") }
        assertEquals(3.7, server.module(1).get("battery_level").asDouble, 0.001)
        // Moves the main looper's clock two seconds on, and by then the success banner must have
        // hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, view(R.id.constraintSuccess).visibility)
    }

    @Test
    fun syncWritesServerSettings() {
        openDetails()
        // A value unlike the server's 500, so the check below proves that the sync wrote it.
        module.driveTime = 1
        press(R.id.buttonSync)
        waitFor("the sync toast") { ShadowToast.getTextOfLatestToast() == "Sync Payload Write Successfully" }
        assertEquals(500, module.driveTime)
    }

    @Test
    fun readShowsModuleSettings() {
        openDetails()
        press(R.id.buttonRead)
        // Waits on the firmware field only, then checks the other fields.
        waitFor("the settings") { (view(R.id.txtFirmwareValue) as TextView).text == "01020304" }
        assertEquals("500 ms", (view(R.id.txtDriveTimeValue) as TextView).text)
        assertEquals("3000 ms", (view(R.id.txtOpenTimeValue) as TextView).text)
        assertEquals("1", (view(R.id.txtBuzzerValue) as TextView).text)
    }

    @Test
    fun updateStartsDfuAndWritesOtaPayload() {
        openDetails()
        press(R.id.buttonUpdate)
        // The press starts DfuService at once. Its address is the module's id split into colon
        // pairs, and it names a firmware resource.
        val dfu = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(DfuService::class.java.name, dfu.component!!.className)
        assertEquals("A1:B2:C3:D4:E5:F6", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertTrue(dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0) != 0)
        waitFor("the OTA payload") { module.received.any { it.startsWith("set:ota:1:") } }
        // Leaves the details screen before a progress broadcast arrives. The test passes only if
        // handling that broadcast on the main looper throws nothing.
        view(R.id.footerAccount).performClick()
        waitFor("the account screen") { shown() is SignOutFragment }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "A1:B2:C3:D4:E5:F6").putExtra(DfuBaseService.EXTRA_DATA, 50)
            .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun testAfterDroppedLinkTakesTheNewNonce() {
        openDetails()
        // With this set, the first test press loses the link. The wait ends when the flag is
        // cleared again and BluetoothHandler holds no connected module.
        module.dropsLink = true
        press(R.id.buttonTest)
        waitFor("the dropped link") { !module.dropsLink && BluetoothHandler.getInstance(activity).connectedPeripheral == null }
        // A second press must connect afresh and succeed with the nonce the module sends on the
        // new link.
        press(R.id.buttonTest)
        waitFor("the success banner") { view(R.id.constraintSuccess).visibility == View.VISIBLE }
    }

    @Test
    fun closeRightAfterTestGoesBack() {
        openDetails()
        press(R.id.buttonTest)
        waitFor("the success banner") { view(R.id.constraintSuccess).visibility == View.VISIBLE }
        view(R.id.imageClose).performClick()
        waitFor("the module list") { shown() is AllModuleListFragment }
        // Runs two seconds of looper time after the screen has closed, so the banner's hide step
        // runs with the details fragment gone and must not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun errorsShowDialogs() {
        openDetails()
        module.failing = true
        press(R.id.buttonTest)
        assertEquals("Module responded with failure", dialogMessage())
        // An empty public key on module 1's record makes the read end in the not-installed
        // message.
        server.module(1).addProperty("public_key", "")
        press(R.id.buttonRead)
        assertEquals("Module 1 is not installed.", dialogMessage())
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the sync is stopped by the no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        press(R.id.buttonSync)
        assertEquals(activity.getString(R.string.no_internet), dialogMessage())
    }
}
