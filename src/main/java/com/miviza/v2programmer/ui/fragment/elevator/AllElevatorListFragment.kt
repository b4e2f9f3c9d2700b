/*
 * Shows a property's elevators in a three-column grid and opens a details screen with an
 * elevator's modules when one is tapped. The view model is created and observed in onCreate. Then
 * onViewCreated builds the lists and adapter and asks for the elevators of the property id kept in
 * Preferences. The elevator response fills the grid and triggers a module request for the first
 * elevator in it. The module response fills the module list that the click handler later filters,
 * while loading and error state from the view model drive the shared loader and an error dialog.
 */
package com.miviza.v2programmer.ui.fragment.elevator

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miviza.v2programmer.R
import com.miviza.v2programmer.adapter.AllElevatorsListAdapter
import com.miviza.v2programmer.callback.OnElevatorClickListener
import com.miviza.v2programmer.data.Api.model.elevators.Elevator
import com.miviza.v2programmer.data.Api.model.elevators.elevators_module.ElevatorModule
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Dialogs
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.propertymodules.DataItem
import com.miviza.v2programmer.modules.BluetoothHandler
import com.miviza.v2programmer.ui.BaseFragment
import com.miviza.v2programmer.ui.fragment.elevators_module_details.ElevatorModuleDetails

import java.util.ArrayList

class AllElevatorListFragment: BaseFragment(), OnElevatorClickListener {
    private lateinit var viewModel: AllElevatorsListModel
    private var mModuleAdapter: AllElevatorsListAdapter? = null
    private var mElevatorList: ArrayList<Elevator>? = null
    private var mModuleList: ArrayList<ElevatorModule>? = null
    private var mAllDataList: ArrayList<ElevatorModule>? = null
    private var selectedItem: DataItem? = null
    private var bleInstance: BluetoothHandler? = null
    /**
     * Set from Preferences in onViewCreated. It becomes null when Preferences.prefs is null, and
     * then neither the elevator request nor the module request is sent.
     */
    private var propertyId: Int? = 0
    private var moduleId: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observers use the fragment itself as lifecycle owner, so they stay registered across
        // recreations of the view rather than being tied to one view.
        viewModel = ViewModelProviders.of(this).get(AllElevatorsListModel::class.java)
        attachObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_all_module_list_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setAdapter()
        requireView().findViewById<ImageView>(R.id.imageViewback)?.setOnClickListener {
            activity?.onBackPressed()
        }

        val mEditTextSearch: EditText? = requireView().findViewById<EditText>(R.id.editTextSearch)

        mEditTextSearch?.visibility = View.GONE

        // A missing key yields 0, and that 0 is still sent as the property id; only a null prefs
        // object skips the request.
        propertyId = Constants.PROPERTY_ID.let {
            Preferences.prefs?.getInt(it, 0)
        }
        propertyId?.let {
            // The activity is passed to the request along with the id; with no activity attached,
            // nothing is requested.
            activity?.let { it1 -> viewModel.getListofAllElevators(it, it1) }
        }
    }

    private fun textWatcher() {
        requireView().findViewById<EditText>(R.id.editTextSearch)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) {
                } else {
                    // Empty search text restores the full list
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

    private fun setEmptyView() {
        // A null list gives a null size, which is not equal to 0, so the no-room text is hidden in
        // that case too; only an empty list shows it.
        if (mModuleList?.size == 0)
            requireView().findViewById<TextView>(R.id.txtNoRoom)?.visibility = View.VISIBLE
        else
            requireView().findViewById<TextView>(R.id.txtNoRoom)?.visibility = View.GONE
    }

    private fun attachObservers() {
        viewModel.responseListElevators.observe(this, Observer { responseListElevators ->
            if (responseListElevators != null) {
                val list: List<Elevator>? = responseListElevators.data
                // A null or empty data list leaves the grid unchanged and sends no module request.
                if (!list.isNullOrEmpty() && list.size > 0) {
                    // The list is replaced, so a response delivered again after the fragment is
                    // made again shows each elevator once.
                    mElevatorList?.clear()
                    mElevatorList?.addAll(responseListElevators.data!!)
                    mModuleAdapter?.notifyDataSetChanged()
                    // Load the modules of the first elevator
                    val id = responseListElevators.data!![0].id
                    // The module request takes the stored property id, the activity and the first
                    // elevator's id; a null id on that elevator skips the request.
                    propertyId?.let { id1 ->
                        activity?.let { id?.let { it1 ->
                            viewModel.getListModuleElevators(id1, it1, it)
                        } }
                    }
                }

            }
        })

        viewModel.responseListElevatorModule.observe(this, Observer { responseListElevatorModules ->
            if (responseListElevatorModules != null) {
                if (!responseListElevatorModules.data.isNullOrEmpty() && responseListElevatorModules.data!!.size > 0) {
                    // The empty view is updated only when modules arrive; an empty module response
                    // leaves it unchanged, and the loader ends through isLoading.
                    mModuleList?.clear()
                    mModuleList?.addAll(responseListElevatorModules.data!!)
                    mModuleAdapter?.notifyDataSetChanged()
                    Utilities.hideLoader()
                    setEmptyView()
                }
            }
        })

        viewModel.apiError.observe(this, Observer {
            // The dialog is shown only while the fragment is added, since it uses the hosting
            // activity and its resources; errors that arrive at other times show nothing.
            if (isAdded) {
                it?.let { it1 ->
                    Dialogs.showDialogForError(activity, true, activity?.resources?.getString(
                        R.string.alert),
                        it1, activity?.resources?.getString(R.string.ok), "", false, true, null)
                }
            }
        })

        viewModel.isLoading().observe(this, Observer {
            // The value is a nullable Boolean, so null is treated like false and hides the loader.
            if (it == true)
                Utilities.showLoader(activity)
            else
                Utilities.hideLoader()
        })
    }

    /**
     * Fresh empty lists are made each time the view is built, so rows shown by an earlier view are
     * gone until the next responses refill them.
     */
    private fun setAdapter() {
        mElevatorList = ArrayList()
        mModuleList = ArrayList()
        mAllDataList = ArrayList()
        // Three spans in a vertical grid; with no activity attached the layout manager is null.
        val layoutManager = activity?.let { GridLayoutManager(it, 3, LinearLayoutManager.VERTICAL, false) }

        requireView().findViewById<RecyclerView>(R.id.recyclerModule)?.layoutManager = layoutManager

        // The adapter is handed mElevatorList itself. The observers therefore refill this same
        // list with clear and addAll instead of assigning a new one, then call
        // notifyDataSetChanged.
        mModuleAdapter = AllElevatorsListAdapter(activity, mElevatorList, this)

        requireView().findViewById<RecyclerView>(R.id.recyclerModule)?.adapter = mModuleAdapter
    }

    /**
     * Modules are picked by comparing each module's elevator_id with the tapped elevator's id. For
     * example, if mModuleList holds modules with elevator_id 5, 5 and 8 and elevator 8 is tapped,
     * only the one module with elevator_id 8 is passed on.
     */
    override fun onElevatorClickListener(itemData: Elevator?) {
        // Collect the modules that belong to the clicked elevator
        val mList = ArrayList<ElevatorModule>()
        mModuleList?.let {
            it.forEach {
                if (it.elevator_id == itemData?.id) {
                    mList.add(it)
                }
            }

        }

        val mElevatorTitle = itemData?.title
        val mElevatorId = itemData?.id
        // The same list goes to the constructor and under the "modules" key as a Serializable
        // argument. The elevator id and title are put into the arguments only when they are not
        // null.
        attachFragment(ElevatorModuleDetails(mList).apply {
            arguments = Bundle().apply {
                putSerializable("modules", mList)
                mElevatorId?.let {
                    putInt(Constants.ELEVATOR_ID, it)
                }
                mElevatorTitle?.let {
                    putString(Constants.MODULE_NAME, it)
                }
            }
        }, true)

    }
}
