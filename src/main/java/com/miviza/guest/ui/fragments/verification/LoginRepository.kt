/*
 * Sends a login request through the WebService from ApiHelper and reports the outcome through two
 * callbacks instead of a return value. onResponse sends a body to successHandler and sorts an
 * error body by HTTP status. onFailure maps a transport failure to a fixed message.
 */
package com.miviza.guest.ui.fragments.verification

import android.app.Activity
import android.util.Log
import com.miviza.guest.data.Api.ApiHelper
import com.miviza.v2programmer.data.Api.WebService
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.LoginRequest
import com.miviza.v2programmer.model.login.LoginResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object LoginRepository {

    private val mService: WebService = ApiHelper.service

    fun getAuthCode(
        successHandler: (LoginResponse) -> Unit
        , failureHandler: (String) -> Unit,
        request: LoginRequest,
        activity: Activity
    ) {
        mService.getAuthCode(request).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse?>?
            ) {
                // The body check and the error-body check are independent. A response with neither
                // calls no handler at all.
                if (response?.body() != null) {
                    successHandler(response.body()!!)
                }
                if (response?.errorBody() != null) {
                    // A 500 gets a fixed message. A 401 logs the user out and calls no handler.
                    // Any other code, for example a 400, takes its text from
                    // ApiHelper.handleApiError.
                    if (response.code() == 500) { // internal server error
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) { // unauthorized
                        Utilities.logout(activity)
                    } else {
                        val apiError = ApiHelper.handleApiError(response.errorBody()!!)
                        failureHandler(apiError)
                    }
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable?) {
                // When the throwable is null, nothing is logged and no handler runs.
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")

                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }
}
