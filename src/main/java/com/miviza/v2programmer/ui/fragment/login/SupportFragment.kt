/*
 * Support screen whose button copies the support email shown on screen to the system clipboard and
 * confirms with a short toast.
 */
package com.miviza.v2programmer.ui.fragment.login

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.miviza.guest.ui.fragments.verification.LoginModel
import com.miviza.v2programmer.R
import com.miviza.v2programmer.ui.BaseFragment

class SupportFragment : BaseFragment() {
    private lateinit var viewModel: LoginModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(LoginModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnSupportEmailCopy).setOnClickListener {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "simple text" is only the clip's label. The copied value is whatever the
            // supportEmail TextView shows at the moment of the click.
            val clip = ClipData.newPlainText(
                "simple text",
                requireView().findViewById<TextView>(R.id.supportEmail).text
            )
            // Replaces whatever clip the clipboard held before.
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity, getString(R.string.copy_clip), Toast.LENGTH_SHORT).show()
        }
    }
}
