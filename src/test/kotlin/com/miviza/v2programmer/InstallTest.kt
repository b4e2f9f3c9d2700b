/*
 * Walks through room installs: the room list with its search, opening an installed room's details,
 * and the two-step pairing of a new module into an empty room. The server has four rooms, with
 * room 101 holding module 1. A new install becomes module 3 on the server, and the tests read that
 * record afterwards.
 */
package com.miviza.v2programmer

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.miviza.stubs.LockModule
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.ui.activity.DashBoardActivity
import com.miviza.v2programmer.ui.fragment.getallModule.AllModuleListFragment
import com.miviza.v2programmer.ui.fragment.installmodule.ModuleListFragment
import com.miviza.v2programmer.ui.fragment.module_details.ModuleDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class InstallTest : AppTest() {

    private lateinit var activity: DashBoardActivity

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun recycler() = shown()!!.requireView().findViewById<RecyclerView>(R.id.recyclerModule)

    private fun row(position: Int): View = recycler().findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(id: Int) = shown()!!.requireView().findViewById<TextView>(id).text.toString()

    private fun openModuleList() {
        signIn()
        activity = start(DashBoardActivity::class.java)
        activity.findViewById<TextView>(R.id.textViewInstallNewDevice).performClick()
        // The list is ready when all four rooms from the server are shown.
        waitFor("the modules") { shown() is AllModuleListFragment && recycler().adapter!!.itemCount == 4 }
    }

    private fun openInstall(room: String) {
        openModuleList()
        // Looks the room up by name among the four rows, not by position.
        val position = (0 until 4).first { row(it).findViewById<TextView>(R.id.moduleName).text == room }
        row(position).performClick()
        waitFor("the install screen") { shown() is ModuleListFragment }
    }

    private fun pair() = shown()!!.requireView().findViewById<Button>(R.id.btnPair)

    @Test
    fun moduleListShowsInstalledAndSearchesRooms() {
        openModuleList()
        val orange = ContextCompat.getColor(activity, R.color.colorOrange)
        // Orange marks a room with an installed module. Row 0 is such a room and row 2 is not, and
        // room 201 turns orange once installed.
        assertEquals(orange, row(0).findViewById<TextView>(R.id.moduleName).currentTextColor)
        val plain = row(2).findViewById<TextView>(R.id.moduleName).currentTextColor
        assertTrue(plain != orange)
        val search = shown()!!.requireView().findViewById<EditText>(R.id.editTextSearch)
        search.setText("20")
        // Search matches part of the room name. "20" leaves two rooms with 201 first, and "9"
        // leaves none, which shows the no-room text.
        waitFor("the search") { recycler().adapter!!.itemCount == 2 }
        assertEquals("201", row(0).findViewById<TextView>(R.id.moduleName).text)
        assertEquals(plain, row(0).findViewById<TextView>(R.id.moduleName).currentTextColor)
        search.setText("9")
        waitFor("the empty search") { recycler().adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, shown()!!.requireView().findViewById<View>(R.id.txtNoRoom).visibility)
        activity.onBackPressed()
        // Back from the list leaves no fragment in the container, which is the dashboard itself.
        waitFor("the dashboard") { shown() == null }
    }

    @Test
    fun tappingInstalledModuleOpensItsDetails() {
        LockModule("A1B2C3D4E5F6", "PK101", false).advertise()
        openModuleList()
        // Row 0 is room 101 with module 1, and its details get that id, the stored mac and the
        // room name.
        row(0).performClick()
        waitFor("the module details") { shown() is ModuleDetails }
        val arguments = shown()!!.requireArguments()
        assertEquals(1, arguments.getInt(Constants.MODULE_ID))
        assertEquals("OK:A1B2C3D4E5F6", arguments.getString(Constants.MAC))
        assertEquals("101", arguments.getString(Constants.MODULE_NAME))
    }

    @Test
    fun installsNewModule() {
        LockModule("A1B2C3D4E5F6", "PK101", false).advertise()
        val module = LockModule("C0FFEE000001", "PKNEW", false).advertise()
        openInstall("201")
        // Only the new module is listed, though room 101's module also advertises.
        waitFor("the found module") { recycler().adapter!!.itemCount == 1 }
        assertEquals("OK:C0FFEE000001", row(0).findViewById<TextView>(R.id.txtModuleName).text)
        assertFalse(pair().isEnabled)
        // Pair stays disabled until a found module is picked, and after two clicks on the row it
        // is enabled.
        row(0).findViewById<View>(R.id.constraint_main).apply { performClick(); performClick() }
        assertTrue(pair().isEnabled)
        // The first press moves to step 2. The second pairs, and the module's first write is a key
        // payload for module 3.
        pair().performClick()
        assertEquals("Step 2", text(R.id.txtStep))
        pair().performClick()
        waitFor("the install") { pair().text == "INSTALL ANOTHER" }
        assertTrue(module.received[0].startsWith("key:3:"))
        // The server now holds the new module's mac and public key.
        assertEquals("OK:C0FFEE000001", server.module(3).get("mac").asString)
        assertEquals("PKNEW", server.module(3).get("public_key").asString)
        shown()!!.requireView().findViewById<Button>(R.id.btnConfig).performClick()
        waitFor("the module details") { shown() is ModuleDetails }
        assertEquals("OK:C0FFEE000001", shown()!!.requireArguments().getString(Constants.MAC))
        activity.onBackPressed()
        // Back returns to the room list, which again shows all four rooms.
        waitFor("the module list again") { shown() is AllModuleListFragment && recycler().adapter!!.itemCount == 4 }
        val room201 = (0 until 4).map { row(it).findViewById<TextView>(R.id.moduleName) }.first { it.text == "201" }
        assertEquals(ContextCompat.getColor(activity, R.color.colorOrange), room201.currentTextColor)
    }

    @Test
    fun stepOneScansAgainUnlessExactlyOneModuleIsFound() {
        openInstall("201")
        // Forces the button on to reach the check made when no module has been found.
        pair().isEnabled = true
        pair().performClick()
        assertEquals(activity.getString(R.string.no_modules_detected), ShadowToast.getTextOfLatestToast())
        LockModule("C0FFEE000001", "PK1", false).advertise()
        val second = LockModule("C0FFEE000002", "PK2", false).advertise()
        waitFor("both modules") { recycler().adapter!!.itemCount == 2 }
        // Turned off after being listed, the second module still counts when pair is pressed, so
        // step 1 refuses with too many modules.
        second.powerOff()
        pair().performClick()
        assertEquals(activity.getString(R.string.too_many_modules), ShadowToast.getTextOfLatestToast())
        assertEquals("Step 1", text(R.id.txtStep))
        // The list keeps updating and drops to the one module still on, and then pair goes on to
        // step 2.
        waitFor("only the module still on") { recycler().adapter!!.itemCount == 1 }
        pair().performClick()
        assertEquals("Step 2", text(R.id.txtStep))
    }

    @Test
    fun moduleFailureStopsInstall() {
        val module = LockModule("C0FFEE000001", "PKNEW", false).advertise()
        module.failing = true
        openInstall("201")
        waitFor("the found module") { recycler().adapter!!.itemCount == 1 }
        row(0).findViewById<View>(R.id.constraint_main).performClick()
        pair().performClick()
        pair().performClick()
        // A module failure on the second press gives this dialog and leaves module 3 without a
        // mac: the field is absent, JSON null or empty.
        assertEquals("We received an error from the module", dialogMessage())
        assertEquals("", server.module(3).get("mac")?.takeIf { !it.isJsonNull }?.asString ?: "")
    }
}
