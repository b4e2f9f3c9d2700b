/*
 * Runs one module's detail screen: it reads the module id, MAC and name from the fragment
 * arguments and the property id from preferences, then offers test, sync, firmware update and read
 * actions. Each action button checks connectivity, shows the loader, stores an action code in
 * mButtonType and asks BluetoothHandler to connect to the MAC. When the handler reports a nonce
 * through onNonce, that code picks which view-model request is sent with the connected
 * peripheral's signature and nonce. The view model's LiveData responses then forward the returned
 * payload to the device, and onFeedback reports the device's answer for the same code. Firmware
 * update also starts a Nordic DFU run, whose progress listener is registered in onCreate and
 * removed in onDestroy.
 */
package com.miviza.v2programmer.ui.fragment.module_details

import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.miviza.v2programmer.R
import com.miviza.v2programmer.callback.BleListener
import com.miviza.v2programmer.data.Api.model.battery.BatteryRequest
import com.miviza.v2programmer.data.Api.model.readModule.ReadModuleRequest
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyRequest
import com.miviza.v2programmer.data.Api.model.updateFirmware.UpdateFirmwareRequest
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Dialogs
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.modules.BluetoothHandler
import com.miviza.v2programmer.modules.BluetoothResult
import com.miviza.v2programmer.modules.DfuService
import com.miviza.v2programmer.ui.BaseFragment
import com.miviza.v2programmer.ui.fragment.getallModule.AllModuleListModel
import com.miviza.v2programmer.ui.fragment.login.SignOutFragment
import com.miviza.v2programmer.ui.fragment.login.SupportFragment
import com.welie.blessed.BluetoothPeripheral

import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * Acts as the BleListener passed to BluetoothHandler, so connection, nonce, feedback, scan and
 * battery events come back to this fragment and are read against mButtonType.
 */
class ModuleDetails : BaseFragment(), BleListener, View.OnClickListener {
    private lateinit var viewModel: AllModuleListModel
    /**
     * Holds the module address with a three-character prefix ahead of the hex digits; setupDfu
     * strips that prefix. It becomes "OK:" when the argument is absent.
     */
    private var mMac:String? = null
    private var mModuleId:Int? = 0
    /**
     * Action code set by onClick: 1 test, 2 sync, 3 update, 4 read. onNonce and onFeedback send
     * every other value, including null before any press, to their sync branch.
     */
    private var mButtonType:Int?= null
    private var propertyId: Int? =0
    private var moduleName:String?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so its LiveData lasts as long as the fragment
        // instance does.
        viewModel = ViewModelProviders.of(this).get(AllModuleListModel::class.java)
        // Observers are attached in onCreate with the fragment as lifecycle owner, so they are
        // registered once per fragment and not again each time the view is recreated.
        attachObservers()

        // The listener is registered only when a context is present, and onDestroy removes it.
        // Without this pairing, DFU callbacks would not reach the toasts and progress text.
        context?.let { DfuServiceListenerHelper.registerProgressListener(it, dfuProgressListener) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_module_details_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = this.arguments
        // This is null if getPrefs returns null. onNonce and onBatteryUpdate then skip their
        // requests through propertyId?.let.
        propertyId = Preferences.getPrefs()?.getInt(Constants.PROPERTY_ID,0)
        // Falls back to 0 when there are no arguments; Bundle.getInt also gives 0 for a missing
        // key.
        mModuleId = bundle?.getInt(Constants.MODULE_ID)?:0
        mMac = bundle?.getString(Constants.MAC)?: "OK:"
        moduleName = bundle?.getString(Constants.MODULE_NAME)

        requireView().findViewById<TextView>(R.id.txtModuleName).apply {
            text = moduleName
        }

        Log.e("moduleId","$mModuleId")

        // Must run after inflation because it looks up the buttons with requireView.
        setListener()


        requireView().findViewById<ImageView>(R.id.footerAccount).setOnClickListener {

            val signOutFragment = SignOutFragment()
            this.attachFragment(signOutFragment, true)
        }

        requireView().findViewById<ImageView>(R.id.footerSupport).setOnClickListener {

            val supportFragment = SupportFragment()
            this.attachFragment(supportFragment, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { DfuServiceListenerHelper.unregisterProgressListener(it, dfuProgressListener) }
    }
    private fun setListener(){
        // All five views share this fragment's onClick, which branches on the view id.
        requireView().findViewById<Button>(R.id.buttonTest).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonSync).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonUpdate).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonRead).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imageClose).setOnClickListener(this)
    }

    private fun attachObservers(){
        // On success the server's payload goes to the device, and the device's reply then arrives
        // in onFeedback. On failure the loader is hidden and data.data is shown as the error text.
        viewModel.responseTestModule.observe(this, Observer { data ->
            if (data!=null){
                if (data.success == true){
                    BluetoothHandler.getInstance(context,this).sendPayload(data.data)
                }else{
                    Utilities.hideLoader()
                    Dialogs.showDialogForError(activity,true,activity?.resources?.getString(R.string.alert),
                        data.data,activity?.resources?.getString(R.string.ok),"",false,true,null)
                }
            }})

        // Handles the update response (code 3) the same way as the test response.
        viewModel.responseUpdateFirmware.observe(this, Observer { data ->
            if (data!=null){
                if (data.success == true){
                    BluetoothHandler.getInstance(context,this).sendPayload(data.data)
                }else{
                    Utilities.hideLoader()
                    Dialogs.showDialogForError(activity,true,activity?.resources?.getString(R.string.alert),
                        data.data,activity?.resources?.getString(R.string.ok),"",false,true,null)
                }
            }})

        // Handles the read response (code 4) the same way; the module's reply is later parsed by
        // parseFirmware.
        viewModel.responseReadModule.observe(this, Observer { data ->
            if (data!=null){
                if (data.success == true){
                    BluetoothHandler.getInstance(context,this).sendPayload(data.data)
                }else{
                    Utilities.hideLoader()
                    Dialogs.showDialogForError(activity,true,activity?.resources?.getString(R.string.alert),
                        data.data,activity?.resources?.getString(R.string.ok),"",false,true,null)
                }
            }})

        viewModel.responseSyncModule.observe(this, Observer { data ->
            if (data!=null){
                if (data.success == true){
                    // Unlike the other three responses, this uses the one-argument getInstance and
                    // passes no listener.
                    BluetoothHandler.getInstance(context).sendPayload(data.data)
                }else{
                    Utilities.hideLoader()
                    Dialogs.showDialogForError(activity,true,activity?.resources?.getString(R.string.alert),
                        data.data,activity?.resources?.getString(R.string.ok),"",false,true,null)
                }
            }})

        // The loader is hidden whatever the result; a dialog appears only when success is not
        // true.
        viewModel.responseBatteryLevelModule.observe(this, Observer { data ->
            if (data!=null){
                    Utilities.hideLoader()
                if (data.success != true){
                    Dialogs.showDialogForError(activity,true,activity?.resources?.getString(R.string.alert),
                        "Could not save battery level",activity?.resources?.getString(R.string.ok),"",false,true,null)
                }
            }})

        // The dialog is skipped when the fragment is no longer attached to an activity.
        viewModel.apiError.observe(this, Observer { data->
            if (isAdded){
                if (data!=null){
                    Dialogs.showDialogForError(activity,true,activity?.resources?.getString(R.string.alert),
                        data,activity?.resources?.getString(R.string.ok),"",false,true,null)}
            }
        })

        viewModel.isLoading.observe(this,  Observer { visibility->
                if (visibility == true) {
                    Utilities.showLoader(activity)
                } else
                    Utilities.hideLoader()
            })
    }

    private fun showSuccessView(){
        // The banner appears only for a successful test (code 1) and is hidden again below.
        requireView().findViewById<ConstraintLayout>(R.id.constraintSuccess).visibility = View.VISIBLE
        // Hides the success banner after 2000 ms on the thread that created the Handler, through
        // view?, so nothing is touched if the fragment's view has gone within the 2 s.
        Handler().postDelayed({view?.findViewById<ConstraintLayout>(R.id.constraintSuccess)?.visibility=View.GONE},2000L)
    }

    /**
     * Builds and starts a Nordic DFU session for mMac. It is called from the update button before
     * the BLE connection is requested.
     */
    private fun setupDfu(){
        // Example: mac "AB:112233445566" gives "112233445566" after substring(3), and the regex
        // then yields "11:22:33:44:55:66". The last pair is followed by end of input, so it gets
        // no colon.
        val starter = mMac?.let { mac ->
            // Drop the 3-character prefix and put a colon after every byte pair
            val macAddressString = mac.substring(3).replace("..(?!$)".toRegex(), "$0:")
            // The bond is not kept, packet receipt notifications use the library default, a 300 ms
            // delay comes before each data object, and buttonless secure DFU is allowed so the
            // device can be switched into DFU mode over BLE.
            DfuServiceInitiator(macAddressString)
                .setDeviceName(moduleName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE)
                .setPrepareDataObjectDelay(300L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
        }
        // The firmware zip is looked up by name in raw resources; getIdentifier returns 0 when no
        // such resource exists.
        starter?.setZip(resources.getIdentifier("app_with_out_sd", "raw", context?.packageName))
        // Application scope sends only the application part of the zip.
        starter?.setScope(DfuServiceInitiator.SCOPE_APPLICATION)
        // The DFU service starts only if a context is present; otherwise the configured starter is
        // dropped.
        context?.let { starter?.start(it, DfuService::class.java) }
    }

    /**
     * Shows toasts for most DFU stages and writes part counts to the progress text. Completion,
     * abort and error each clear that text and hide the loader, which is the only path among these
     * callbacks that ends the update's loader.
     */
    private val dfuProgressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            showToast("Device Connecting")
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            showToast("Firmware Update Starting")
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            showToast("Enabling Firmware Update")
        }

        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            // Shows which part is loading out of how many; percent and speed are ignored.
            updateFirmwareTxt("Loading firmware part $currentPart of $partsTotal")
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            showToast("Firmware Validating")
        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            showToast("Device Disconnecting")
        }

        override fun onDfuCompleted(deviceAddress: String) {
            showToast("Firmware Update Complete")
            updateFirmwareTxt("")
            Utilities.hideLoader()
        }

        override fun onDfuAborted(deviceAddress: String) {
            showToast("Update Aborted")
            updateFirmwareTxt("")
            Utilities.hideLoader()
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            showToast("Message:$message Error:$error ErrorType:$errorType")
            updateFirmwareTxt("")
            Utilities.hideLoader()
        }
    }
    private fun showToast(message:String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Goes through view?, so DFU callbacks that land after the view is destroyed change nothing.
     */
    private fun updateFirmwareTxt(message: String){
        // The text is cleared with an empty string when DFU finishes, aborts or fails.
        view?.findViewById<TextView>(R.id.txtFirmwareUpdate)?.text = message
    }
    /**
     * Pulls hex fields from the module's read reply with lookbehind and lookahead regexes.
     * Example:
     * "...drivetime:0x1F4,opentime:0xBB8,buzzer:0x1,passthrough:0x0,firmwareVer:0x01020304" gives
     * 500 ms, 3000 ms, buzzer 1 and firmware "01020304".
     */
    private fun parseFirmware(message:String){
        var value = """(?<=get:0x)(.*)(?=drivetime)""".toRegex().find(message)?.value
        // A field that does not match gives null and is shown as "null ms". A match that is not
        // valid hex makes Integer.parseInt throw NumberFormatException.
        val driveTime = """(?<=drivetime:0x)(.*)(?=,opentime)""".toRegex().find(message)?.value?.let { Integer.parseInt(it,16) }
        val openTime = """(?<=opentime:0x)(.*)(?=,buzzer)""".toRegex().find(message)?.value?.let { Integer.parseInt(it,16) }
        val buzzer = """(?<=buzzer:0x)(.*)(?=,passthrough)""".toRegex().find(message)?.value?.let { Integer.parseInt(it,16) }
        value = """(?<=passthrough:0x)(.*)(?=,firmwareVer)""".toRegex().find(message)?.value
        // Takes exactly eight characters after the prefix and keeps them as text without parsing
        // them as a number.
        val firmware = """(?<=firmwareVer:0x)(.){8}""".toRegex().find(message)?.value

        // requireView throws if the view is gone, so this must run while the view exists.
        requireView().findViewById<TextView>(R.id.txtDriveTimeValue).text ="$driveTime ms"
        requireView().findViewById<TextView>(R.id.txtOpenTimeValue).text ="$openTime ms"
        requireView().findViewById<TextView>(R.id.txtBuzzerValue).text ="$buzzer"
        requireView().findViewById<TextView>(R.id.txtFirmwareValue).text =firmware.toString()
        Log.d("parseFirmware:",firmware.toString())
    }

    override fun onClick(view: View?) {
        when(view?.id)
        {
            R.id.imageClose -> activity?.onBackPressed()
            R.id.buttonTest ->{
                // Every action needs the server later in onNonce, so connectivity is checked
                // before any connection is attempted.
                if (!Utilities.isOnline(activity)) {
                    Dialogs.showDialogForError(
                        activity,
                        true,
                        activity?.resources?.getString(R.string.alert),
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok),
                        "",
                        false,
                        true,
                        null
                    )
                } else {
                    Utilities.showLoader(activity)
                    // The code is stored before connecting so that onNonce and onFeedback, which
                    // arrive later, know which action is running.
                    mButtonType = 1
                    BluetoothHandler.getInstance(context,this).connectDevices(mMac)
                }
            }
            R.id.buttonSync ->{
                if (!Utilities.isOnline(activity)) {
                    Dialogs.showDialogForError(
                        activity,
                        true,
                        activity?.resources?.getString(R.string.alert),
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok),
                        "",
                        false,
                        true,
                        null
                    )
                } else {
                    Utilities.showLoader(activity)
                    mButtonType = 2
                    BluetoothHandler.getInstance(context,this).connectDevices(mMac)
                }
            }
            R.id.buttonUpdate ->{
                if (!Utilities.isOnline(activity)) {
                    Dialogs.showDialogForError(
                        activity,
                        true,
                        activity?.resources?.getString(R.string.alert),
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok),
                        "",
                        false,
                        true,
                        null
                    )
                } else {
                    Utilities.showLoader(activity)
                    mButtonType = 3
                    // DFU is started before the BLE connection is requested.
                    setupDfu()
                    BluetoothHandler.getInstance(context, this).connectDevices(mMac)
                }
            }
            R.id.buttonRead ->{
                if (!Utilities.isOnline(activity)) {
                    Dialogs.showDialogForError(
                        activity,
                        true,
                        activity?.resources?.getString(R.string.alert),
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok),
                        "",
                        false,
                        true,
                        null
                    )
                } else {
                    Utilities.showLoader(activity)
                    mButtonType = 4
                    BluetoothHandler.getInstance(context,this).connectDevices(mMac)
                }
            }
        }
    }

    override fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral) {
    }

    /**
     * Called by BluetoothHandler once the peripheral's nonce is available. Connectivity is checked
     * again because time has passed since the click.
     */
    override fun onNonce() {
        if (!Utilities.isOnline(activity)) {
            Log.e("nonce" , "onNonceSuccessfully Called" )
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.no_internet),
                activity?.resources?.getString(R.string.ok),
                "",
                false,
                true,
                null
            )
        } else {
            // Every request is built from the same connected peripheral's signature and nonce. The
            // server answer then comes back through the matching LiveData observer.
            when(mButtonType){
                1->{
                    Log.e("testKey" , "GetTestKey" )
                    val moduleTestRequestModel = TestModuleRequest(mModuleId, BluetoothHandler.getInstance(context).connectedPeripheral.signature,BluetoothHandler.getInstance(context).connectedPeripheral.nonce)
                    propertyId?.let { id ->
                        activity?.let { viewModel.getTestKey(id, moduleTestRequestModel, it) }
                    }
                }
                3->{
                    Log.e("updateFirmware" , "updateModuleFirmware" )
                    val updateFirmwareRequest = UpdateFirmwareRequest(mModuleId, BluetoothHandler.getInstance(context).connectedPeripheral.signature,BluetoothHandler.getInstance(context).connectedPeripheral.nonce)
                    propertyId?.let { id ->
                        activity?.let { viewModel.updateFirmware(id, updateFirmwareRequest, it) }
                    }
                }
                4->{
                    Log.e("readFirmware" , "readModuleFirmware" )
                    val readModuleRequest = ReadModuleRequest(mModuleId, BluetoothHandler.getInstance(context).connectedPeripheral.signature,BluetoothHandler.getInstance(context).connectedPeripheral.nonce)
                    propertyId?.let { id ->
                        activity?.let { viewModel.readModule(id, readModuleRequest, it) }
                    }
                }
                else->{
                    Log.e("synbcKey" , "GetSyncKey" )
                    val syncKeyModel = SyncKeyRequest(mModuleId, BluetoothHandler.getInstance(context).connectedPeripheral.signature,BluetoothHandler.getInstance(context).connectedPeripheral.nonce)
                    propertyId?.let { id ->
                        activity?.let { viewModel.getSyncKey(id, syncKeyModel, it) }
                    }
                }
            }
        }
    }

    override fun onFeedback(result: BluetoothResult) {
        // The loader is hidden first for every outcome.
        Utilities.hideLoader()
        // A failed result shows the dialog except during update. Example: code 3 with isSuccessful
        // false falls into the else branch and only logs "onFirmwareUpdate".
        if (!result.isSuccessful && mButtonType!=3){
                Dialogs.showDialogForError(activity,true,activity?.resources?.getString(R.string.alert),"Module responded with failure",
                         activity?.resources?.getString(R.string.ok),"",false,true,null)
        }else{
            Log.e("feeback" , "onFeedbackSuccessfully" )
            when(mButtonType){
                1->{
                    showSuccessView()
                }
                3->{
                    Log.d("feeback", "onFirmwareUpdate")
                }
                4->{
                    Log.d("readModule", "onReadUpdate")
                    // The reply text from the read payload is parsed into the drive, open, buzzer
                    // and firmware fields.
                    parseFirmware(result.data)
                }
                else->{
                    Log.e("feeback" , "onSyncSuccessfully" )
                    Toast.makeText(context,"Sync Payload Write Successfully",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onConnect() {
    }

    /**
     * The loader is hidden here only when the scan ended without a connected peripheral; otherwise
     * the later callbacks hide it.
     */
    override fun onScanStopped() {
        if (BluetoothHandler.getInstance(context).connectedPeripheral == null)
            Utilities.hideLoader()
    }

    override fun onBatteryUpdate(batteryLevel: Double) {
        // The reported level is divided by ten before sending; for example, 37.0 becomes 3.7.
        val batteryRequest = BatteryRequest(mModuleId,batteryLevel/10)
        // The request is sent only when both the property id and the module id are non-null.
        propertyId?.let { id -> mModuleId?.let { moduleId -> viewModel.addBatteryLevel(id,moduleId,batteryRequest) } }
    }
}
