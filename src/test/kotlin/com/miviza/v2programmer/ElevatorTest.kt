/*
 * Drives the elevator list and an elevator's details with LockModules advertised as its car and
 * hall modules. The list's rows and the modules behind them both come from the server, so every
 * opening waits for both. Syncs and tests are then checked by the exact writes each module
 * received, in order.
 */
package com.miviza.v2programmer

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.miviza.stubs.InstallServer
import com.miviza.stubs.LockModule
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.ui.activity.DashBoardActivity
import com.miviza.v2programmer.ui.fragment.elevator.AllElevatorListFragment
import com.miviza.v2programmer.ui.fragment.elevators_module_details.ElevatorModuleDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ElevatorTest : AppTest() {

    private lateinit var controller: ActivityController<DashBoardActivity>
    private lateinit var activity: DashBoardActivity
    private lateinit var car: LockModule
    private lateinit var hall: LockModule

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun view(id: Int): View = shown()!!.requireView().findViewById<View>(id)!!

    private fun rows() = view(R.id.recyclerModule) as RecyclerView

    /** The elevator modules the list has loaded, as the list fragment keeps them. */
    private fun loadedModules(): List<*>? = AllElevatorListFragment::class.java.getDeclaredField("mModuleList")
        .apply { isAccessible = true }.get(shown()) as List<*>?

    /** Opens the first elevator's details as a user does, from the dashboard, with its modules near. */
    private fun openLiftA() {
        car = LockModule("E1E2E3E4E5E1", "PKE1", true).advertise()
        hall = LockModule("E1E2E3E4E5E2", "PKE2", true).advertise()
        openLift(0)
    }

    /** Opens the details of the elevator at that place in the list, from the dashboard. */
    private fun openLift(position: Int) {
        openList()
        waitFor("the elevators and their modules") {
            // The second row and the three modules come from the server whatever is advertised.
            // The last test opens the list with nothing advertised and waits for the same.
            shown() is AllElevatorListFragment && rows().findViewHolderForAdapterPosition(1) != null && loadedModules()?.size == 3
        }
        // Position 1 is Lift B, so openLift(1) opens that elevator.
        assertEquals("Lift B", rows().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.moduleName).text)
        rows().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor("the elevator details") { shown() is ElevatorModuleDetails && shown()!!.view != null }
    }

    private fun openList() {
        signIn()
        controller = Robolectric.buildActivity(DashBoardActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<TextView>(R.id.textViewElevator).performClick()
    }

    /** Turns the device: the activity and its fragments are made again, the view models kept. */
    private fun rotate() {
        controller.recreate()
        activity = controller.get()
        // Recreated fragments may ask the server again, and answering every call keeps their
        // replies from landing during the next step.
        answerEveryCall()
    }

    /**
     * The loader is taken to be the latest dialog Robolectric recorded.
     */
    private fun loaderShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun elevatorListOpensElevatorWithItsTitle() {
        openLiftA()
        assertEquals("Lift A", (view(R.id.txtModuleName) as TextView).text)
        // The details get the elevator's id, 21, as an argument. The admin key write in the sync
        // test ends with the same number.
        assertEquals(21, shown()!!.requireArguments().getInt(Constants.ELEVATOR_ID))
        view(R.id.toolbarBack).performClick()
        waitFor("the elevator list") { shown() is AllElevatorListFragment }
    }

    @Test
    fun testWritesTestPayloadToFoundModule() {
        val liftBCar = LockModule("E1E2E3E4E5E3", "PKE3", true).advertise()
        openLift(1)
        (view(R.id.buttonTest) as Button).performClick()
        waitFor("the success banner") { view(R.id.constraintSuccess).visibility == View.VISIBLE }
        // With only Lift B's car near, that car gets the test payload alone, with no key write
        // before it.
        assertEquals(listOf("set:test:33"), liftBCar.received)
    }

    @Test
    fun syncWritesEveryModuleInTurn() {
        openLiftA()
        (view(R.id.buttonSync) as Button).performClick()
        // Done means the hall has its two writes and two toasts have shown, one for each module.
        waitFor("both modules synced") { hall.received.size == 2 && ShadowToast.shownToastCount() == 2 }
        for (module in listOf(car, hall)) {
            // Each module first receives the admin key for elevator 21, then the settings, where
            // drive time 0x1F4 is 500 in hex.
            assertEquals("key:admin:21", module.received[0])
            assertTrue(module.received[1].startsWith("set:drivetime:0x1F4,opentime:0x0:"))
        }
        assertEquals("Sync Payload Write Successfully", ShadowToast.getTextOfLatestToast())
        (view(R.id.buttonTest) as Button).performClick()
        waitFor("the success banner") { view(R.id.constraintSuccess).visibility == View.VISIBLE }
        // After the sync, the test payload goes to the hall as its third write.
        assertEquals("set:test:32", hall.received[2])
    }

    @Test
    fun moduleFailureStopsSync() {
        openLiftA()
        car.failing = true
        (view(R.id.buttonSync) as Button).performClick()
        assertEquals("Module responded with failure", dialogMessage())
        // The car's failure ends the sync after its two writes, and the hall, next in turn, gets
        // none.
        assertEquals(2, car.received.size)
        assertTrue(hall.received.isEmpty())
    }

    @Test
    fun rotationKeepsListAndDetails() {
        openLiftA()
        activity.onBackPressed()
        waitFor("the elevator list") { shown() is AllElevatorListFragment }
        rotate()
        // The rotated list still has both elevators and all three modules without any new wait.
        assertEquals(2, rows().adapter!!.itemCount)
        assertEquals(3, loadedModules()!!.size)
        rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the elevator details") { shown() is ElevatorModuleDetails && shown()!!.view != null }
        rotate()
        (view(R.id.buttonTest) as Button).performClick()
        waitFor("the success banner") { view(R.id.constraintSuccess).visibility == View.VISIBLE }
        // The two modules together received just one write, the car's test payload.
        assertEquals(listOf("set:test:31"), car.received + hall.received)
    }

    @Test
    fun loaderEndsWhenNothingIsFound() {
        // Nothing is advertised, so the sync finds no module and the loader must close anyway.
        openLift(0)
        (view(R.id.buttonSync) as Button).performClick()
        waitFor("the admin payload with no module near") { !loaderShowing() }
        // Empties the server's private data in place: first the elevator modules, then the
        // elevators as well, while the modules stay empty.
        val data = InstallServer::class.java.getDeclaredField("data").apply { isAccessible = true }.get(server) as JsonObject
        for (emptied in listOf("elevator_modules", "elevators")) {
            data.add(emptied, JsonArray())
            // Each round signs in and builds a new dashboard, so the list loads from the emptied
            // data.
            openList()
            waitFor("the list with no $emptied") { shown() is AllElevatorListFragment && !loaderShowing() }
        }
    }
}
