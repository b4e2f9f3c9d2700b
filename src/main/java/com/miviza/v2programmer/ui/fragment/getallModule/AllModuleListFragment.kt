/*
 * Shows the property's modules in a three-column grid, narrows them by room-name prefix as the
 * user types, and sends a tapped module either to a Bluetooth scan or to an install list. The view
 * model and its observers are set up in onCreate; onViewCreated then builds the empty lists and
 * adapter, reads the property id from preferences and asks the view model to load modules, and the
 * observer fills both lists when the response arrives. mAllDataList keeps every loaded module,
 * while mModuleList is the list given to the adapter, so each filter rebuilds mModuleList from
 * mAllDataList. A tap on a module that has both a public key and a MAC stores it in selectedItem
 * and starts a scan for that MAC. When onDeviceList later sees a peripheral whose name matches,
 * the scan stops and ModuleDetails opens.
 */
package com.miviza.v2programmer.ui.fragment.getallModule

import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miviza.v2programmer.R
import com.miviza.v2programmer.adapter.AllModuleListAdapter
import com.miviza.v2programmer.callback.BleListener
import com.miviza.v2programmer.callback.OnModuleClickListener
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Dialogs
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.propertymodules.DataItem
import com.miviza.v2programmer.modules.BluetoothHandler
import com.miviza.v2programmer.modules.BluetoothResult
import com.miviza.v2programmer.ui.BaseFragment
import com.miviza.v2programmer.ui.fragment.installmodule.ModuleListFragment
import com.miviza.v2programmer.ui.fragment.login.SignOutFragment
import com.miviza.v2programmer.ui.fragment.login.SupportFragment
import com.miviza.v2programmer.ui.fragment.module_details.ModuleDetails
import com.welie.blessed.BluetoothPeripheral

class AllModuleListFragment : BaseFragment(), OnModuleClickListener,
    BleListener {

    private var mModuleAdapter: AllModuleListAdapter? = null
    /**
     * Passed to the adapter in setAdapter and afterwards only changed in place with clear and
     * addAll, each change followed by notifyDataSetChanged.
     */
    private var mModuleList: ArrayList<DataItem>? = null
    /**
     * Holds the modules from the last non-empty response; both the search and the install path
     * read from this list, never from the filtered one.
     */
    private var mAllDataList: ArrayList<DataItem>? = null
    private lateinit var viewModel: AllModuleListModel
    /**
     * Stays null if Preferences.prefs is null, and then no load is requested; a missing key gives
     * 0, which is still sent to the view model.
     */
    private var propertyId: Int? = 0
    private lateinit var bleInstance: BluetoothHandler
    private var moduleId:Int? = 0
    /**
     * Set only when a scan starts, so onDeviceList compares peripherals against the module tapped
     * most recently.
     */
    private var selectedItem: DataItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observers use the fragment as lifecycle owner and are registered here, before
        // onViewCreated requests the load.
        viewModel = ViewModelProviders.of(this).get(AllModuleListModel::class.java)
        attachObservers()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_module_list_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Creates the lists that the observer, search and click handler fill; until this runs
        // those lists are null and their safe calls do nothing.
        setAdapter()
        requireView().findViewById<ImageView>(R.id.imageViewback)?.setOnClickListener {
            activity?.onBackPressed()
        }
        propertyId = Preferences.prefs?.getInt(Constants.PROPERTY_ID, 0)
        propertyId?.let { id -> activity?.let { viewModel.getListofAllModules(id, it) } }
        // bleInstance is lateinit and assigned only here, so onModuleClickListener depends on the
        // view having been created first.
        bleInstance = BluetoothHandler.getInstance(context, this)
        textWatcher()

        requireView().findViewById<ImageView>(R.id.footerAccount).setOnClickListener {
           val fragmentSignOut = SignOutFragment()
           attachFragment(fragmentSignOut,true)
        }
        requireView().findViewById<ImageView>(R.id.footerSupport).setOnClickListener {
            val fragmentSupport = SupportFragment()
            attachFragment(fragmentSupport,true)

        }
    }

    private fun textWatcher() {
        requireView().findViewById<EditText>(R.id.editTextSearch)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Any non-empty text filters, even a single space; clearing the box copies all of
                // mAllDataList back into the visible list.
                if (s.toString().isNotEmpty()) {
                    searchRoomList(s.toString())
                } else {
                    mModuleList?.clear()
                    mAllDataList?.let {
                        mModuleList?.addAll(it)
                    }
                    mModuleAdapter?.notifyDataSetChanged()

                    setEmptyView()
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    /**
     * Case-insensitive prefix match on room, so "ki" matches "Kitchen" and "KIDS" but not "Sky
     * kitchen"; modules with a null room never match.
     */
    private fun searchRoomList(name: String) {
        mModuleList?.clear()
        if (mAllDataList != null && mAllDataList?.size!! > 0) {
            for (i in mAllDataList!!.indices) {
                val dataItem = mAllDataList!![i]
                val roomName = dataItem?.room
                if (roomName != null) {
                    if (roomName.startsWith(name, true)) {
                        mModuleList?.add(dataItem)
                    }
                }
            }

            mModuleAdapter?.notifyDataSetChanged()
            setEmptyView()
        }
    }

    private fun setEmptyView() {

        // The no-room label shows only when the list exists and is empty; a null list hides it.
        if ((mModuleList != null) && (mModuleList?.size == 0)) {

            requireView().findViewById<TextView>(R.id.txtNoRoom)?.visibility = View.VISIBLE
        } else {

            requireView().findViewById<TextView>(R.id.txtNoRoom)?.visibility = View.GONE

        }
    }

    private fun attachObservers() {
        viewModel.responseListModules.observe(this, Observer {
            if (it != null) {
                // Null or empty responses leave both lists untouched. Otherwise the data replaces
                // both, and the rows shown keep to the search text.
                if (it.data != null && it.data?.size!! > 0) {
                   it.data?.let { it1 ->
                       mAllDataList?.clear()
                       mAllDataList?.addAll(it1)
                       mModuleList?.clear()
                       mModuleList?.addAll(it1)
                   }
                    // Applies the typed search again after a reload, so the grid keeps matching
                    // the text in the search box.
                    val search = view?.findViewById<EditText>(R.id.editTextSearch)?.text?.toString() ?: ""
                    if (search.isNotEmpty()) searchRoomList(search)
                    mModuleAdapter?.notifyDataSetChanged()
                    setEmptyView()

                }
            }
        })

        viewModel.getApiError().observe(this, Observer {

            // The error dialog is shown only while the fragment is attached and the error is
            // non-null.
            if(isAdded && it!=null) {
                Dialogs.showDialogForError(
                    activity,
                    true,
                    activity?.resources?.getString(R.string.alert),
                    it,
                    activity?.resources?.getString(R.string.ok),
                    "",
                    false,
                    true,
                    null
                )
            }
        })

        viewModel.isLoading().observe(this, Observer {
            // A null value counts as not loading and hides the loader.
            if (it == true)
                Utilities.showLoader(activity)
            else Utilities.hideLoader()
        })


    }

    override fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral) {
        // Compares the peripheral's name, not its address, with the stored MAC string; peripherals
        // with any other name are ignored and the scan keeps running.
        if (peripheral.name == selectedItem?.mac) {
            BluetoothHandler.getInstance(context, this).stopScan()

            val id = selectedItem?.id
            val mac = selectedItem?.mac
            val roomName = selectedItem?.room

            val fragment = ModuleDetails()
            val bundle = Bundle()
            // Each value is put into the bundle only when it is non-null, so ModuleDetails may
            // receive fewer keys.
            id?.let { bundle.putInt(Constants.MODULE_ID, it) }
            mac?.let { bundle.putString(Constants.MAC, it) }
            roomName?.let { bundle.putString(Constants.MODULE_NAME, it) }
            fragment.arguments = bundle
            attachFragment(fragment, true)
        }
    }

    override fun onScanStopped() {
        // Hides the loader that onModuleClickListener showed when the scan started.
        Utilities.hideLoader()
    }

    override fun onConnect() {

    }

    override fun onNonce() {

    }

    override fun onFeedback(result: BluetoothResult) {

    }

    override fun onBatteryUpdate(batteryLevel: Double) {

    }


    private fun setAdapter() {
        mModuleList = ArrayList()
        mAllDataList = ArrayList()
        // With no activity the layout manager is null and the RecyclerView gets no grid.
        val mLayoutManager = activity?.let { GridLayoutManager(it, 3,GridLayoutManager.VERTICAL, false) }
        requireView().findViewById<RecyclerView>(R.id.recyclerModule)?.layoutManager = mLayoutManager
        mModuleAdapter = AllModuleListAdapter(
            activity,
            mModuleList,
            this
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerModule)?.adapter = mModuleAdapter
    }

    override fun onModuleClickListener(itemData: DataItem?) {
        // Stored for every tap, before the branch, so the install path also records the room.
        Constants.SELECTED_ROOM_NO= itemData?.room
        moduleId = itemData?.id
        val mac = itemData?.mac
        val roomName = itemData?.room

        // A scan starts only when both publicKey and mac are non-empty; otherwise the user is sent
        // to ModuleListFragment.
        if (!itemData?.publicKey.isNullOrEmpty() && !itemData?.mac.isNullOrEmpty()) {
            selectedItem= itemData
            bleInstance.scanForDevices(mac, 5000)
            Utilities.showLoader(activity)
        }else {
            // modules that already have both a public key and a MAC
            val filteredList: List<DataItem>? = mAllDataList?.filter { !it.publicKey.isNullOrEmpty() && !it.mac.isNullOrEmpty() }
            // The MACs come from mAllDataList, every loaded module, so an active search does not
            // narrow this list. Items with a null mac are dropped by mapNotNull.
            val filteredstringList = ArrayList<String>()
            // Example: three loaded modules, two with a key and MACs "A" and "B" and one without,
            // give ["A", "B"].
            if (filteredList.isNullOrEmpty().not()) {
                filteredstringList.addAll(filteredList!!.mapNotNull { it.mac })
            }
            val fragment = ModuleListFragment()
            val bundle = Bundle()
            moduleId?.let { bundle.putInt(Constants.MODULE_ID, it) }
            mac?.let { bundle.putString(Constants.MAC, it) }
            roomName?.let { bundle.putString(Constants.ROOM, it) }
            // filteredList is non-null whenever mAllDataList is, so the "filteredList" key is
            // added even when its list is empty.
            filteredList?.let {
                bundle.putStringArrayList("filteredList",filteredstringList)
            }
            fragment.arguments= bundle
            attachFragment(fragment, true)
        }
    }
}
