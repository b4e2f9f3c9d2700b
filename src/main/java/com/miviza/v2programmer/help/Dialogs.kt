/*
 * Shows one modal error dialog at a time from the key-error layout, unless a stored preference
 * says an expiry dialog is already visible. The shared dialog field keeps the current dialog, so
 * each call dismisses any showing one before building its replacement. Button clicks can go back
 * in the activity, then close the dialog and report to the callback.
 */
package com.miviza.v2programmer.help

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.miviza.v2programmer.R
import com.miviza.v2programmer.callback.CustomDialogCallBack

object Dialogs {

    /**
     * Shared across calls, it is replaced on every successful show and is kept after dismissal.
     */
    var dialog: Dialog? = null

    fun showDialogForError(
        activity: Activity?,
        isNoKey: Boolean?,
        title: String?,
        errMsg: String?,
        btnTitle: String?,
        hotelPhone: String?,
        isGoBack: Boolean?,
        isSingleBtn: Boolean?,
        dialogCallback: CustomDialogCallBack?
    ) {
        // A missing preference store or key reads as false, so the dialog shows by default.
        val isExpireDialogVisible: Boolean =
            Preferences.prefs?.getBoolean(Constants.IS_KEY_EXPIRE_DIALOG, false) ?: false
        Log.e("Expire Dialog Visible", "" + isExpireDialogVisible)
        // A null activity or a visible expiry dialog makes the whole call do nothing, and no
        // callback fires.
        if (activity != null && !isExpireDialogVisible) {

            // Must run before reassigning the field, or the old dialog would stay on screen with
            // no reference to it.
            hideDialog()

            dialog = Dialog(activity, R.style.ExpireDialogTheme)
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back presses and outside touches cannot close it, so only the buttons do.
            dialog?.setCancelable(false)
            dialog?.setContentView(R.layout.dialog_key_error)

            val btnClose = dialog?.findViewById(R.id.btnClose) as Button
            val btnCancel = dialog?.findViewById(R.id.btnCancel) as Button
            val txtErrorTitle = dialog?.findViewById(R.id.txtErrorTitle) as TextView
            val txtErrorMsg = dialog?.findViewById(R.id.txtErrorMsg) as TextView
            val txtErrorMsgCall = dialog?.findViewById(R.id.txtErrorMsgCall) as TextView

            // isNoKey = true -> hide call message
            if (isNoKey == true) {
                // A false or null isNoKey keeps the call message visible.
                txtErrorMsgCall.visibility = View.GONE
            }

            txtErrorTitle.text = title
            txtErrorMsg.text = errMsg
            btnClose.text = btnTitle
            txtErrorMsg.movementMethod = ScrollingMovementMethod()

            // isSingleBtn = true -> single close button, hide cancelbtn
            if (isSingleBtn == true) {
                btnCancel.visibility = View.GONE
            }

            dialog?.setOnCancelListener {
                dialog?.dismiss()
            }

            btnCancel.setOnClickListener {
                if (isGoBack == true) {
                    activity.onBackPressed()
                }
                dialog?.cancel()
            }

            btnClose.setOnClickListener {
                if (isGoBack == true) {
                    activity.onBackPressed()
                }
                dialog?.cancel()
                Log.e("isSingleBtn", "" + isSingleBtn)
                // The callback fires for a true or null isNoKey. For example, null with
                // isSingleBtn false calls posBtnClickHandling, while an isNoKey of false skips
                // both.
                if (isNoKey != false) {
                    if (isSingleBtn == true) {
                        dialogCallback?.okButtonClickHandling()
                    } else {
                        dialogCallback?.posBtnClickHandling()
                    }
                }
            }
            // A transparent background hides the default window background.
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.show()
        }
    }

    private fun hideDialog() {
        // A hidden dialog is left alone.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }
}
