/*
 * Runs two Bluetooth flows against elevator modules from one screen: a test of a single module,
 * and a sync that walks the whole modules list in order. When the view is created it scans for the
 * MAC from the arguments. From then on, scan, connect, nonce and feedback callbacks from
 * BluetoothHandler drive each step, while LiveData observers on AllElevatorsListModel receive
 * server payloads and write them to the peripheral. A test goes tap, connect, fetch test payload,
 * send it, show success. A sync tap fetches one admin payload; then for each module the chain
 * scans, connects, sends that admin payload, trades the module's signature and nonce for a sync
 * payload, sends it, and moves on after successful feedback. mButtonType, mPeripheral,
 * currentModule and adminPayload are the state these callbacks share.
 */
package com.miviza.v2programmer.ui.fragment.elevators_module_details

import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.miviza.v2programmer.R
import com.miviza.v2programmer.callback.BleListener
import com.miviza.v2programmer.data.Api.model.elevators.admin_payload.AdminPayloadRequest
import com.miviza.v2programmer.data.Api.model.elevators.elevators_module.ElevatorModule
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyRequest
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyResponse
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Dialogs
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.modules.BluetoothHandler
import com.miviza.v2programmer.modules.BluetoothResult
import com.miviza.v2programmer.ui.BaseFragment
import com.miviza.v2programmer.ui.fragment.elevator.AllElevatorsListModel
import com.welie.blessed.BluetoothPeripheral

/**
 * Drives a module test and a sync that steps through every entry in modules. mButtonType picks the
 * flow: 0 is test, 1 is sync. A fragment the system makes again takes modules from its arguments.
 */
class ElevatorModuleDetails(private var modules: ArrayList<ElevatorModule>? = null) : BaseFragment(),
    BleListener, View.OnClickListener {

    /**
     * Peripheral from the latest scan result. Each payload observer skips sending while it is
     * null, and the Test tap connects to it.
     */
    private var mPeripheral: BluetoothPeripheral? = null
    /**
     * MAC scanned for on start, then replaced by the address of each device found.
     */
    private var mMac: String? = null
    private var mButtonType: Int = 0
    private var mElevatorId: Int = 0
    /**
     * Fetched once per Sync tap and sent unchanged, from onConnect, to every module the chain
     * connects to.
     */
    private var adminPayload: String? = null
    /**
     * Index into modules for the module being handled. The sync chain starts it at 0 and advances
     * it after each successful feedback. When the chain ends it stays on the last module synced,
     * the one mPeripheral holds.
     */
    private var currentModule: Int = 0
    /**
     * Read from preferences. If the preferences object is null this becomes null, and every
     * request guarded by propertyId?.let is skipped.
     */
    private var propertyId: Int? = 0
    private lateinit var viewModel: AllElevatorsListModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(AllElevatorsListModel::class.java)
        // Observers are bound to the fragment's lifecycle, not its view's, and are attached once
        // here.
        attachObservers()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_module_details_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle: Bundle? = arguments
        propertyId = Preferences.prefs?.getInt(Constants.PROPERTY_ID, 0)
        mElevatorId = bundle?.getInt(Constants.ELEVATOR_ID) ?: 0
        @Suppress("UNCHECKED_CAST")
        modules = modules ?: bundle?.getSerializable("modules") as ArrayList<ElevatorModule>?
        mMac = bundle?.getString(Constants.MAC) ?: "OK:"
        val moduleName: String? = bundle?.getString(Constants.MODULE_NAME)
        requireView().findViewById<TextView>(R.id.txtModuleName).text = moduleName
        setListener()
        initBluetooth()
    }

    private fun setListener() {
        requireView().findViewById<Button>(R.id.buttonTest).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonSync).setOnClickListener(this)
        requireView().findViewById<View>(R.id.toolbarBack).setOnClickListener(this)
    }

    fun initBluetooth() {
        Log.e("Scanning Start Mac", "$mMac")
        val textScanning = requireView().findViewById<TextView>(R.id.textScanning)
        if (textScanning != null) {
            textScanning.visibility = TextView.VISIBLE;
        }
        // Drop any connection left over before scanning for this module
        if (BluetoothHandler.getInstance(context).connectedPeripheral != null) {
            // Only a peripheral in the connected state is disconnected; one in any other state is
            // left alone.
            if (BluetoothHandler.getInstance(context).connectedPeripheral.peripheral.state == BluetoothProfile.STATE_CONNECTED) {
                BluetoothHandler.getInstance(context).disconnectDevice()
            }
        }
        // Scan results arrive in onDeviceList. In test mode nothing connects until the Test tap.
        BluetoothHandler.getInstance(context, this)
            .scanForDevices(mMac, 5000)
    }

    // Moves on to the module after lastValue and scans for it, if there is one
    private fun syncAllModules(lastValue: Int) {
        val bluetoothHandler = BluetoothHandler.getInstance(context, this)
        // Stops any scan still running so that the next one targets only the next module's MAC.
        bluetoothHandler.stopScan()
        currentModule = lastValue + 1
        // Example with three modules: the admin response calls this with -1, giving index 0.
        // Feedback for modules 0 and 1 gives 1 and 2. Feedback for module 2 gives 3, which is not
        // below 3, so the chain stops and the index returns to 2. modules must be non-null here or
        // !! throws.
        if (currentModule < modules!!.size) {
            val mac = modules?.get(currentModule)?.mac
            bluetoothHandler.scanForDevices(mac, 5000)
        } else {
            currentModule = lastValue
        }
    }

    private fun attachObservers() {
        // The admin payload is stored, and the chain starts from the first module, whichever index
        // the tap used for the request.
        viewModel.responseAdminModule.observe(this, object : Observer<SyncKeyResponse?> {
            override fun onChanged(response: SyncKeyResponse?) {
                if (response != null) {
                    if (response.success == true) {
                        if (mPeripheral != null) {
                            Log.e("Send Admin Payload", "Admin payload received")
                            adminPayload = response.data
                            // Passing -1 makes the increment inside syncAllModules land on index
                            // 0.
                            syncAllModules(-1);
                        } else {
                            Log.e("Periferal Null", "Periferal Not Found")
                        }
                    } else {
                        Utilities.hideLoader()
                        Dialogs.showDialogForError(
                            activity, true, activity?.resources?.getString(R.string.alert),
                            response.data, activity?.resources?.getString(R.string.ok), "",
                            false, true, null
                        )
                    }
                }
            }
        })

        // The sync payload, requested in onNonce with the module's signature and nonce, is written
        // to the connected module; its outcome comes back through onFeedback.
        viewModel.responseSyncModule.observe(this, object : Observer<SyncKeyResponse?> {
            override fun onChanged(response: SyncKeyResponse?) {
                if (response != null) {
                    if (response.success == true) {
                        if (mPeripheral != null) {
                            Log.e("Send Sync Payload", "Sync payload received")
                            BluetoothHandler.getInstance(context, this@ElevatorModuleDetails)
                                .sendPayload(response.data)
                        } else {
                            Log.e("Periferal Null", "Periferal Not Found")
                        }
                    } else {
                        Utilities.hideLoader()
                        Dialogs.showDialogForError(
                            activity, true, activity?.resources?.getString(R.string.alert),
                            response.data, activity?.resources?.getString(R.string.ok), "",
                            false, true, null
                        )
                    }
                }
            }
        })

        // The test payload, requested in onConnect, is written the same way, and its outcome lands
        // in onFeedback.
        viewModel.responseTestModule.observe(this, object : Observer<TestModuleResponse?> {
            override fun onChanged(response: TestModuleResponse?) {
                if (response != null) {
                    if (response.success == true) {
                        if (mPeripheral != null) {
                            Log.e("Send Test Payload", "Test payload received")
                            BluetoothHandler.getInstance(context, this@ElevatorModuleDetails)
                                .sendPayload(response.data)
                        } else {
                            Log.e("Periferal Null", "Periferal Not Found")
                        }
                    } else {
                        Utilities.hideLoader()
                        Dialogs.showDialogForError(
                            activity, true, activity?.resources?.getString(R.string.alert),
                            response.data, activity?.resources?.getString(R.string.ok), "",
                            false, true, null
                        )
                    }
                }
            }
        })

        viewModel.apiError.observe(this, Observer<String> {
            // Errors are shown only while the fragment is attached, since the dialog needs its
            // activity.
            if (isAdded && it != null) {
                Dialogs.showDialogForError(
                    activity, true, activity?.resources?.getString(R.string.alert),
                    it, activity?.resources?.getString(R.string.ok), "",
                    false, true, null
                )
            }
        })

        // The loader follows the view model's loading flag; other paths also show or hide it
        // directly.
        viewModel.isLoading().observe(this, Observer<Boolean> {
            if (it == true) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })
    }

    private fun showSuccessView() {
        val constraintSuccess =
            requireView().findViewById<ConstraintLayout>(R.id.constraintSuccess)
        constraintSuccess.visibility = View.VISIBLE
        // Handler() binds to the calling thread's looper. The view is looked up again with a
        // null-safe call because the fragment's view may be gone after the 2000 ms delay.
        Handler().postDelayed({
            val constraintSuccess =
                view?.findViewById<ConstraintLayout>(R.id.constraintSuccess)
            constraintSuccess?.visibility = View.GONE
        }, 2000)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.buttonTest -> {
                Log.d("ELEVATOR", "test button");
                // The type must be set before connecting so that onConnect takes the test branch.
                mButtonType = 0;
                if (!Utilities.isOnline(activity)) {
                    Dialogs.showDialogForError(
                        activity, true, activity?.resources?.getString(R.string.alert),
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok), "",
                        false, true, null
                    )
                } else {
                    Utilities.showLoader(activity)
                    // Connects to the peripheral already found by the start-up scan; a test makes
                    // no new scan.
                    BluetoothHandler.getInstance(context, this)
                        .connectDevices(mPeripheral, 1)
                }
            }
            R.id.buttonSync -> {
                Log.d("ELEVATOR", "sync button");
                mButtonType = 1;
                if (!Utilities.isOnline(activity)) {
                    Dialogs.showDialogForError(
                        activity, true, activity?.resources?.getString(R.string.alert),
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok), "",
                        false, true, null
                    )
                } else {
                    Utilities.showLoader(activity)
                    // The admin payload is requested for the module at currentModule, which after
                    // an earlier chain is the last module synced. The chain itself then restarts
                    // at index 0.
                    val request = AdminPayloadRequest(modules?.get(currentModule)?.id)
                    Log.d("TAG1", request.toString())
                    propertyId?.let {
                        activity?.let { it1 ->
                            viewModel.getAdminPayload(it, mElevatorId, request, it1)
                        }
                    }
                }
            }
            R.id.toolbarBack -> {
                activity?.onBackPressed()
            }
        }
    }

    override fun onBatteryUpdate(batteryLevel: Double) {

    }

    override fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral) {
        Log.e("Scan Result Address", scanresult.device.address)
        mMac = scanresult.device.address
        mPeripheral = peripheral
        // In sync mode each module found is connected at once, so the chain runs without further
        // taps.
        if (mButtonType == 1) {
            BluetoothHandler.getInstance(context, this).connectDevices(mPeripheral, 1)
        }
    }

    override fun onNonce() {
        if (!Utilities.isOnline(activity)) {
            Log.e("nonce", "onNonceSuccessfully Called")
            Dialogs.showDialogForError(
                activity, true, activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.no_internet),
                activity?.resources?.getString(R.string.ok), "",
                false, true, null
            )
        } else {
            Log.e("testKey", "GetTestKey")
            // Trades the connected peripheral's signature and nonce for a sync payload for the
            // current module; the responseSyncModule observer writes it back.
            val request = SyncKeyRequest(
                modules?.get(currentModule)?.id,
                BluetoothHandler.getInstance(context).connectedPeripheral.signature,
                BluetoothHandler.getInstance(context).connectedPeripheral.nonce
            )
            propertyId?.let {
                activity?.let { it1 ->
                    viewModel.getSyncPayload(it, mElevatorId, request, it1)
                }
            }
        }
    }

    override fun onConnect() {
        Log.d("TEST", "CONNECTED");
        // Test mode asks the server for a test payload, with empty strings in the two later
        // fields. Sync mode writes the stored admin payload straight away.
        if (mButtonType == 0) {
            val request = TestModuleRequest(
                modules?.get(currentModule)?.id,
                "",
                ""
            )
            propertyId?.let {
                activity?.let { it1 ->
                    viewModel.getTestPayload(it, mElevatorId, request, it1)
                }
            }
        } else {
            BluetoothHandler.getInstance(context).sendPayload(adminPayload)
        }
    }

    override fun onFeedback(result: BluetoothResult) {
        // The loader is hidden on any feedback. A failure shows a dialog, and the sync chain stops
        // at that module because only success advances it.
        Utilities.hideLoader()
        if (result.isSuccessful) {
            Log.e("feeback", "onFeedbackSuccessfully")
            if (mButtonType == 0) {
                showSuccessView()
            } else {
                Log.e("feeback", "onSyncSuccessfully")
                Toast.makeText(context, "Sync Payload Write Successfully", Toast.LENGTH_SHORT)
                    .show()
                // Advances to the next module and scans for it. After the last module, nothing
                // more is scanned.
                syncAllModules(currentModule)
            }
        } else {
            Dialogs.showDialogForError(
                activity, true, activity?.resources?.getString(R.string.alert),
                "Module responded with failure",
                activity?.resources?.getString(R.string.ok), "",
                false, true, null
            )
        }
    }

    override fun onScanStopped() {
        // The loader is hidden only when the scan ended with nothing connected; a live connection
        // keeps it showing until feedback.
        if (BluetoothHandler.getInstance(context).connectedPeripheral == null) {
            Utilities.hideLoader()
        }
    }
}
