/*
 * Maps a Retrofit result for the properties request onto the caller's handlers in the same way as
 * the module-list callback. The body goes to success, a 500 or a transport failure gives a fixed
 * message, 401 logs out, and other error codes give ApiHelper's parsed message.
 */
package com.miviza.v2programmer.ui.fragment.getallModule

import android.app.Activity
import android.util.Log

import com.miviza.guest.data.Api.ApiHelper
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.properties.PropertiesResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PropertiesCallback(
    private val successHandler: (response: PropertiesResponse) -> Unit,
    private val failureHandler: (error: String) -> Unit,
    private val activity: Activity?
) : Callback<PropertiesResponse> {

    override fun onResponse(
        call: Call<PropertiesResponse>?,
        response: Response<PropertiesResponse>?
    ) {
        response?.body()?.let { successHandler(it) }
        if (response?.errorBody() != null)
            if (response.code() == 500) {
                failureHandler("Oops! looks like we are having internal problems. Please try again later.")
            } else if (response.code() ==401){
                Utilities.logout(activity)
            } else {
                failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
            }
    }

    /**
     * Logs the cause of a network or conversion error and then reports a generic message. A null
     * throwable leaves both handlers uncalled, so the caller hears nothing.
     */
    override fun onFailure(call: Call<PropertiesResponse>?, t: Throwable?) {
        if (t != null) {
            Log.e("getAuth failure::", t.message ?: "")
            failureHandler("Oops! looks like we are having internal problems. Please try again later.")
        }
    }
}
