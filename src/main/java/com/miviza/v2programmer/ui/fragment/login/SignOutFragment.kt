/*
 * Sign-out screen with one button that hands the hosting activity to Utilities.logout, which does
 * the actual work.
 */
package com.miviza.v2programmer.ui.fragment.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProviders
import com.miviza.guest.ui.fragments.verification.LoginModel
import com.miviza.v2programmer.R
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.ui.BaseFragment

class SignOutFragment : BaseFragment() {
    private lateinit var viewModel: LoginModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(LoginModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_out, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnSignOut).setOnClickListener {
            // activity is passed as is, so it is null if the fragment has been detached.
            Utilities.logout(activity)
        }
    }
}
