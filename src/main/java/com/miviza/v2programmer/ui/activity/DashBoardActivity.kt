/*
 * Hosts the dashboard screen. On creation it asks to switch Bluetooth on if it is off, requests
 * location permission and wires the footer and tile click listeners. Tapping a tile checks
 * location permission and whether GPS is on. It then either stacks the module or elevator list
 * fragment through BaseActivity.addFragment or opens location settings. The result of the
 * permission dialog arrives in onRequestPermissionsResult, which also sends the user to location
 * settings when GPS is off.
 */
package com.miviza.v2programmer.ui.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miviza.v2programmer.R
import com.miviza.v2programmer.ui.fragment.elevator.AllElevatorListFragment
import com.miviza.v2programmer.ui.fragment.getallModule.AllModuleListFragment
import com.miviza.v2programmer.ui.fragment.login.SignOutFragment
import com.miviza.v2programmer.ui.fragment.login.SupportFragment

class DashBoardActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request codes tie startActivityForResult and requestPermissions to their callbacks. In the
     * code shown, only ACCESS_COARSE_LOCATION_REQUEST is compared in onRequestPermissionsResult.
     */
    private val REQUEST_ENABLE_BT = 1
    private val ACCESS_COARSE_LOCATION_REQUEST = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_new)

        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        // All setup below, including every click listener, happens only when the device has a
        // Bluetooth adapter. Without one the screen shows, but taps do nothing.
        if (mBluetoothAdapter != null) {
            if(!mBluetoothAdapter.isEnabled()) {
                val enableBTIntent: Intent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT)
            }

            setListener();
            hasPermissions();

            findViewById<ImageView>(R.id.footerAccount).setOnClickListener {
                val signOutFragment: SignOutFragment = SignOutFragment()
                // Stacks the fragment over the dashboard with a back-stack entry, so Back removes
                // it.
                addFragment(signOutFragment, true)
            }

            findViewById<ImageView>(R.id.footerSupport).setOnClickListener {
                val supportFragment: SupportFragment = SupportFragment()
                addFragment(supportFragment, true)
            }
        }
    }

    private fun hasPermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The dialog is shown only when both coarse and fine are denied. Holding either one,
            // or running below API 23 where permissions come at install time, returns true.
            if (ContextCompat.checkSelfPermission(
                    this,Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this,Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), ACCESS_COARSE_LOCATION_REQUEST
                )
                return false
            }
        }
        return true;
    }

     private fun enableLocation(): Boolean {
        val service = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts; network location being on does not make this true.
        return service.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == ACCESS_COARSE_LOCATION_REQUEST) {
            // Only the first result, coarse location, is checked. For example, granting coarse but
            // denying fine still goes on to the GPS check.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val enabled = enableLocation()
                if (!enabled) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
        } else {
            // Other request codes go to the default handling, which passes results on to
            // fragments.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setListener() {

        findViewById<ImageView>(R.id.imageBlutooth).setOnClickListener(this)

        findViewById<TextView>(R.id.textViewInstallNewDevice).setOnClickListener(this)

        findViewById<ImageView>(R.id.imageElevator).setOnClickListener(this)

        findViewById<TextView>(R.id.textViewElevator).setOnClickListener(this)
    }

    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.imageBlutooth, R.id.textViewInstallNewDevice -> {
                // When permission is missing, hasPermissions shows the request dialog and nothing
                // else opens; location settings open only when permission is held but GPS is off.
                if(hasPermissions()) {
                    if(enableLocation())
                        addFragment(AllModuleListFragment(), true)
                    else
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
            R.id.imageElevator, R.id.textViewElevator -> {
                if(hasPermissions()) {
                    if(enableLocation())
                        addFragment(AllElevatorListFragment(), true)
                    else
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
        }
    }
}
