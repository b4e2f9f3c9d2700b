/*
 * Sign-in screen that validates the typed credentials, checks connectivity and then asks
 * LoginModel for an auth token. The observers are registered once in onCreate and form a two-step
 * chain. A token response stores the token and requests properties. A properties response stores
 * the property id and opens DashBoardActivity. Errors from LoginModel appear as alert dialogs, and
 * its loading flag drives a shared loader.
 */
package com.miviza.v2programmer.ui.fragment.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.miviza.guest.ui.fragments.verification.LoginModel
import com.miviza.v2programmer.R
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Dialogs
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.LoginRequest
import com.miviza.v2programmer.ui.BaseFragment
import com.miviza.v2programmer.ui.activity.DashBoardActivity

class SignInFragment : BaseFragment() {
    /**
     * Scoped to this fragment through ViewModelProviders.of(this), and assigned in onCreate before
     * any observer or click reads it.
     */
    private lateinit var viewModel: LoginModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(LoginModel::class.java)
        // Must come after the assignment above, since attachObservers reads the lateinit
        // viewModel; observers use the fragment, not its view, as lifecycle owner.
        attachObservers()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Checks run in order: empty user name, empty password, then offline. The first one that
        // fails shows its alert and stops the click. Both values are trimmed, so input of only
        // spaces counts as empty.
        requireView().findViewById<Button>(R.id.btnSignIn).setOnClickListener {
            val userName: String = requireView().findViewById<EditText>(R.id.edtUserName).text.toString().trim()
            val password: String = requireView().findViewById<EditText>(R.id.edtPassword).text.toString().trim()

            if (userName.isEmpty()) {
                Dialogs.showDialogForError(
                    activity, true, activity?.resources?.getString(R.string.alert),
                    activity?.resources?.getString(R.string.enter_user_name),
                    activity?.resources?.getString(R.string.ok), "", false, true, null
                )
            } else if (password.isEmpty()) {
                Dialogs.showDialogForError(
                    activity, true, activity?.resources?.getString(R.string.alert),
                    activity?.resources?.getString(R.string.enter_password),
                    activity?.resources?.getString(R.string.ok), "", false, true, null
                )
            } else if (!Utilities.isOnline(activity)) {
                Dialogs.showDialogForError(
                    activity, true, activity?.resources?.getString(R.string.alert),
                    activity?.resources?.getString(R.string.no_internet),
                    activity?.resources?.getString(R.string.ok), "", false, true, null
                )
            } else {
                val loginRequest = LoginRequest(
                    userName, password
                )
                // The request is sent only while the fragment has an activity; otherwise the click
                // does nothing.
                activity?.let {
                        it1 -> viewModel.getAuthToken(loginRequest, it1)
                }
            }
        }
    }

    private fun attachObservers() {
        // Any non-null response stores data.token under AUTH_TOKEN, even when data is null, and
        // then starts the second call, getProperties.
        viewModel.response.observe(this, Observer {
            if (it != null) {
                Log.e("Auth SUccess::", "Welcome : " + it.success)
                Preferences.getPrefs()?.saveValue(Constants.AUTH_TOKEN, it.data?.token)
                activity?.let { it1 -> viewModel.getProperties(it1) }
            }
        })
        viewModel.responseModules.observe(this, Observer {
            if (it != null) {
                // Navigation happens only when data is present. The id is saved as PROPERTY_ID
                // before the dashboard starts, and the current activity is finished so Back does
                // not return to sign-in.
                it.data?.let { propertyData ->
                    Log.e("state", "connecting...")
                    val propertyCode = propertyData.id
                    Preferences.getPrefs()?.saveValue(Constants.PROPERTY_ID, propertyCode)
                    val intent = Intent(activity, DashBoardActivity::class.java)
                    startActivity(intent)
                    activity?.finish()
                }
            }
        })
        viewModel.apiError.observe(this, Observer {
            // Skips the dialog when the fragment is not attached, and ignores a null message.
            if (isAdded) {
                it?.let { msg ->
                    Dialogs.showDialogForError(
                        activity, true,
                        activity?.resources?.getString(R.string.alert),
                        msg,
                        activity?.resources?.getString(R.string.ok), "",
                        false, true, null
                    )

                }
            }
        })
        // Comparing with true treats a null value as not loading, so the loader is hidden.
        viewModel.isLoading().observe(this, Observer {
            if (it == true) Utilities.showLoader(
                activity
            ) else Utilities.hideLoader()
        })
    }
}
