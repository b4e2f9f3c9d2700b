/*
 * Runs a step-by-step install of one module over Bluetooth LE: it scans for nearby modules,
 * requires exactly one to be found, connects to it, then passes the module's handshake data
 * through a backend and back to the module. onViewCreated reads the arguments, binds mModuleList
 * to the adapter and starts a scan, and scan callbacks fill that shared list. Each btnPair click
 * advances the flow according to the current txtStep label. Connection callbacks (onNonce,
 * onFeedback) send requests through InstallModuleModel. The observers in attachObservers forward
 * the public-key response to the module with sendPayload, and finish the flow with stepFour once
 * the pair response arrives.
 */
package com.miviza.v2programmer.ui.fragment.installmodule

import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miviza.guest.ui.fragments.verification.InstallModuleModel
import com.miviza.v2programmer.R
import com.miviza.v2programmer.adapter.ModuleListAdapter
import com.miviza.v2programmer.callback.BleListener
import com.miviza.v2programmer.callback.DeviceClickListener
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Dialogs
import com.miviza.v2programmer.help.Module
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.pair.PairRequest
import com.miviza.v2programmer.model.publickey.PublicKeyRequest
import com.miviza.v2programmer.modules.BluetoothHandler
import com.miviza.v2programmer.modules.BluetoothResult
import com.miviza.v2programmer.ui.BaseFragment
import com.miviza.v2programmer.ui.fragment.login.SignOutFragment
import com.miviza.v2programmer.ui.fragment.login.SupportFragment
import com.miviza.v2programmer.ui.fragment.module_details.ModuleDetails
import com.welie.blessed.BluetoothPeripheral

import java.util.ArrayList

/**
 * Implements DeviceClickListener for row clicks from ModuleListAdapter and BleListener for the
 * scan and connection callbacks that BluetoothHandler delivers when this fragment is passed to
 * getInstance.
 */
class ModuleListFragment : BaseFragment(), DeviceClickListener, BleListener {

    /**
     * Comes from the arguments (0 when absent) and is sent as the module id in both backend
     * requests and to ModuleDetails.
     */
    private var mModuleId = 0
    /**
     * Passed to scanForDevices. It defaults to "OK:" and is rebuilt in stepThree from the chosen
     * module's address, so ModuleDetails receives that value.
     */
    private var mMac: String? = null
    private var mRoom: String? = null
    /**
     * Created in setAdapter and handed to the adapter as the same list instance, so changing it
     * and calling notifyDataSetChanged refreshes the rows; it stays null until onViewCreated runs.
     */
    private var mModuleList: ArrayList<Module>? = null
    private var mModuleAdapter: ModuleListAdapter? = null
    private var publicKeyCommand: String? = null
    /**
     * Device names from the arguments; scan results with a matching name are never listed.
     */
    private var mFilteredList: ArrayList<String>? = null
    private var mPayloadType: Int = 0

    private lateinit var viewModel: InstallModuleModel

    /**
     * Holds the index of the last clicked row, or -1 before any click.
     */
    private var position = -1
    /**
     * Read from Preferences and passed to both view-model requests; if it is null those requests
     * are skipped.
     */
    private var mPropertyId: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist before attachObservers runs. Observers use the fragment as
        // lifecycle owner, so registering them in onCreate happens once per fragment instance, not
        // once per view.
        viewModel = ViewModelProviders.of(this).get(InstallModuleModel::class.java)
        attachObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_module_list_new, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mModuleId = arguments?.getInt(Constants.MODULE_ID) ?: 0
        mMac = arguments?.getString(Constants.MAC) ?: "OK:"
        mRoom = arguments?.getString(Constants.ROOM) ?: ""
        mFilteredList = arguments?.getStringArrayList("filteredList")

        mPropertyId = Preferences.prefs?.getInt(Constants.PROPERTY_ID, 0)
        // setAdapter runs before initBluetooth because onDeviceList only stores results when
        // mModuleList is non-null, so scan hits arriving earlier would be lost.
        setAdapter()
        initBluetooth()

        requireView().findViewById<TextView>(R.id.txtTitle).text = mRoom

        requireView().findViewById<ImageView>(R.id.footerAccount).setOnClickListener {
            val signOutFragment = SignOutFragment()
            attachFragment(signOutFragment, true)
        }

        requireView().findViewById<ImageView>(R.id.footerSupport).setOnClickListener {
            val supportChatFragment = SupportFragment()
            attachFragment(supportChatFragment, true)
        }

        // Works as a state machine keyed on label text: "Step 1" goes to stepTwo and "Step 2" goes
        // to stepThree. Otherwise the click acts only when the button reads "INSTALL ANOTHER".
        // Changing any of these strings breaks the flow.
        requireView().findViewById<Button?>(R.id.btnPair)?.setOnClickListener {

            if (requireView().findViewById<TextView>(R.id.txtStep).text == "Step 1"){
                stepTwo()
            } else if(requireView().findViewById<TextView>(R.id.txtStep).text == "Step 2"){
                stepThree()
            } else {
                if (requireView().findViewById<Button>(R.id.btnPair).text == "INSTALL ANOTHER"){
                    activity?.onBackPressed()
                }
            }
        }

        // Opens ModuleDetails with the module id, the current mMac and the room name under
        // MODULE_NAME.
        requireView().findViewById<Button?>(R.id.btnConfig)?.setOnClickListener {
            val moduleDetailFragment = ModuleDetails()
            val bundle = Bundle()
            bundle.putInt(Constants.MODULE_ID, mModuleId)
            mMac?.let {
                bundle.putString(Constants.MAC, it)
            }
            mRoom?.let {
                bundle.putString(Constants.MODULE_NAME, it)
            }
            moduleDetailFragment.arguments = bundle
            attachFragment(moduleDetailFragment, false)
        }
    }

    /**
     * Advances only when exactly one module is listed. For example, with two modules in range the
     * too_many_modules toast is shown, initBluetooth clears the list and rescans, and the label
     * stays "Step 1", so the user must click again. With one module the label becomes "Step 2" and
     * the next click reaches stepThree.
     */
    private fun stepTwo() {
        if(mModuleList!!.size > 1) {
            Toast.makeText(activity, getString(R.string.too_many_modules), Toast.LENGTH_SHORT).show()
            initBluetooth()
        } else if (mModuleList!!.size == 0){
            Toast.makeText(activity, getString(R.string.no_modules_detected), Toast.LENGTH_SHORT).show()
            initBluetooth()
        } else {
            Toast.makeText(activity, getString(R.string.please_continue), Toast.LENGTH_SHORT).show()
            requireView().findViewById<TextView>(R.id.txtStep).text = "Step 2"
            requireView().findViewById<TextView>(R.id.txtInstruction).text = activity?.resources?.getString(R.string.install_step_2)
            requireView().findViewById<TextView>(R.id.txtModuleFound).setTextColor(context?.let {
                ColorStateList.valueOf(ContextCompat.getColor(it, R.color.colorOrange))
            })
            requireView().findViewById<ImageView>(R.id.txtModuleFoundIcon).imageTintList = context?.let {
                ColorStateList.valueOf(ContextCompat.getColor(it, R.color.colorOrange))
            }

            requireView().findViewById<Button>(R.id.btnPair).text = "INSTALL"
        }
    }

    /**
     * Clears the step label, so later btnPair clicks fall through to the last branch and do
     * nothing until stepFour sets "INSTALL ANOTHER".
     */
    private fun stepThree(){
        requireView().findViewById<TextView>(R.id.txtStep).text = ""
        requireView().findViewById<TextView>(R.id.txtInstruction).text = ""

        requireView().findViewById<TextView>(R.id.txtSyncro).setTextColor(context?.let {
            ColorStateList.valueOf(ContextCompat.getColor(it, R.color.colorOrange))
        })
        requireView().findViewById<ImageView>(R.id.txtSyncroIcon).imageTintList = context?.let {
            ColorStateList.valueOf(ContextCompat.getColor(it, R.color.colorOrange))
        }

        requireView().findViewById<TextView>(R.id.txtScanning).visibility  = TextView.VISIBLE
        // Builds the address form used for mMac. For example, "AA:BB:CC:DD:EE:FF" becomes
        // "OK:AABBCCDDEEFF".
        mMac = "OK:" + mModuleList?.get(0)?.blutoothperiferal?.address?.replace(":", "")
        if (mModuleList != null && mModuleList!!.size > 0){
            connectToDevice(mModuleList?.get(0)?.blutoothperiferal)
        }
    }

    /**
     * Reached only from the responsePairModule observer, after the backend has answered the pair
     * request.
     */
    private fun stepFour(){
        requireView().findViewById<TextView>(R.id.txtFinalize).setTextColor(context?.let {
            ColorStateList.valueOf(ContextCompat.getColor(it, R.color.colorOrange))
        })
        requireView().findViewById<ImageView>(R.id.txtFinalizeIcon).imageTintList = context?.let {
            ColorStateList.valueOf(ContextCompat.getColor(it, R.color.colorOrange))
        }

        requireView().findViewById<TextView>(R.id.txtScanning).visibility  = TextView.INVISIBLE
        // Reveals btnConfig so the installed module can be configured next.
        requireView().findViewById<Button>(R.id.btnConfig).visibility = Button.VISIBLE

        requireView().findViewById<Button>(R.id.btnPair).text = "INSTALL ANOTHER"
    }

    private fun connectToDevice(periferal: BluetoothPeripheral?) {
        // Passing this makes the fragment the receiver of onNonce and onFeedback for this
        // connection.
        val mBleMAnager = BluetoothHandler.getInstance(context, this)
        mBleMAnager.connectDevices(periferal)
    }

    /**
     * Called on start and from stepTwo to rescan. It first disconnects any peripheral that is
     * still connected, then empties the list so only modules found by the new scan appear.
     */
    fun initBluetooth() {
        Log.e("mac",mMac+"")

        val bluetoothHandler = BluetoothHandler.getInstance(context)
        if (bluetoothHandler.connectedPeripheral != null) {
            if (BluetoothHandler.getInstance(context).connectedPeripheral.peripheral.state == BluetoothProfile.STATE_CONNECTED) {
                BluetoothHandler.getInstance(context).disconnectDevice()
            }
        }
        // Modules found by an earlier scan are dropped, so the list holds only those in range now.
        mModuleList?.clear()
        mModuleAdapter?.notifyDataSetChanged()
        val btManager = BluetoothHandler.getInstance(context, this)
        // mMac goes to the scan unchanged, so a rescan after stepThree passes the address form
        // built there.
        btManager.scanForDevices(mMac, 5000)
    }

    private fun setAdapter() {
        mModuleList = ArrayList()
        val mLayoutManager: LinearLayoutManager? = activity?.let {
            LinearLayoutManager(
                it,
                LinearLayoutManager.VERTICAL,
                false
            )
        }
        // The adapter gets this fragment as its DeviceClickListener, which routes row taps to
        // onDeviceClick.
        mModuleAdapter = ModuleListAdapter(activity, mModuleList, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerModule)?.layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerModule)?.adapter = mModuleAdapter
    }

    override fun onPause() {
        super.onPause()
        val btManager = BluetoothHandler.getInstance(context, this)
        // Stops the scan so results are not delivered while the fragment is paused.
        btManager?.stopScan()
    }

    /**
     * Collects scan hits without duplicates by device address. If the same module is reported
     * twice, the first entry only has its rssi replaced and no second row is added.
     */
    override fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral) {
        val data = Module(scanresult, false, scanresult.rssi, peripheral)
        Log.d("TAG", "DEVICE LIST STOP")

        // Skip modules listed in the filtered list passed in the arguments
        mFilteredList?.let {
            if (it.isNotEmpty()) {
                if (it.contains(scanresult.device.name)) {
                    return
                }
            }
        }

        mModuleList?.let {
            for (i in 0 until it.size ){
                if (it[i].scanResult?.device?.address.equals(scanresult.device.address)){
                    it[i].rssi = scanresult.rssi
                    mModuleAdapter?.notifyDataSetChanged()
                    Log.e("data.device.address", "match")
                    return
                }
            }

            it.add(data)
        }
        mModuleAdapter?.notifyDataSetChanged()
    }

    override fun onScanStopped() {
        // Hides the loader when the scan ends, whatever the number of modules found.
        Utilities.hideLoader()
    }

    /**
     * Enables btnPair the first time a row is tapped and stops the scan, so the list no longer
     * changes while the user continues.
     */
    override fun onDeviceClick(pos: Int) {
        Log.e("device click","true")
        requireView().findViewById<Button?>(R.id.btnPair)?.apply {
            if (!isEnabled){
                isEnabled = true
                isClickable = true
                setBackgroundResource(R.drawable.sl_orange_btn)
            }
        }
        position = pos
        Log.d("TAG", "DEVICE CLICK STOP")
        val btManager = BluetoothHandler.getInstance(context, this)
        btManager?.stopScan()
    }


    override fun onBatteryUpdate(batteryLevel: Double) {

    }

    override fun onConnect() {

    }

    /**
     * Called once the connected peripheral has provided a nonce and signature. It builds a
     * PublicKeyRequest from them and the module id. The reply reaches responsePublicKeyModule,
     * which sends its data to the module.
     */
    override fun onNonce() {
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
            return
        }

        val instance = BluetoothHandler.getInstance(context)
        val mObjPublicKeyReq = PublicKeyRequest(
            mModuleId,
            instance.connectedPeripheral.nonce,
            instance.connectedPeripheral.signature
        )
        // The request is sent only when both mPropertyId and activity are non-null; otherwise
        // nothing happens and no error is shown.
        mPropertyId?.let { activity?.let { it1 -> viewModel.getPublicKey(it, mObjPublicKeyReq, it1) } }
    }

    /**
     * Handles the module's reply to the payload. An invalid or unsuccessful result ends the flow
     * with an error dialog. Otherwise the reply's payload, signature and module name, together
     * with the connection's nonce and signature, go into a PairRequest whose response triggers
     * stepFour.
     */
    override fun onFeedback(result: BluetoothResult) {
        if (!result.isValid || !result.isSuccessful) {

            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                "We received an error from the module",
                activity?.resources?.getString(R.string.ok),
                "",
                false,
                true,
                null
            )
            return
        }

        // The connectivity check comes after the result check, so a module error is reported even
        // when offline.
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
            return
        }

        val mObjPairKeyReq = PairRequest(
            mModuleId,
            result.payload,
            result.signature,
            BluetoothHandler.getInstance(context).connectedPeripheral.nonce,
            BluetoothHandler.getInstance(context).connectedPeripheral.signature,
            result.moduleName
        )
        mPropertyId?.let { activity?.let { it1 -> viewModel.getPairKey(it, mObjPairKeyReq, it1) } }
    }

    /**
     * Wires the backend half of the handshake: the public-key response is written to the connected
     * peripheral, and the pair response finishes the install.
     */
    private fun attachObservers() {
        viewModel.responsePublicKeyModule.observe(this, Observer
        { response ->
            response?.let {
                BluetoothHandler.getInstance(context).sendPayload(it.data)
            }
        })

        viewModel.responsePairModule.observe(this, Observer
        { response ->
            response?.let {
                Utilities.hideLoader()
                stepFour()
            }
        })

        // Checks isAdded before using activity resources to show the message, and hides the loader
        // in either case.
        viewModel.apiError.observe(this, Observer { message ->
            if (isAdded) {
                Utilities.hideLoader()
                message?.let {
                    Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), it, activity?.resources?.getString(
                        R.string.ok),"", false,true, null)
                }
            }
        })

        viewModel.isLoading().observe(this, object : Observer<Boolean?> {
            override fun onChanged(isLoading: Boolean?) {
            }
        })

    }
}
