/*
 * Turns a Retrofit result for the module list into one of four outcomes. A body goes to the
 * success handler, HTTP 500 or a network failure gives a fixed message, 401 logs out, and any
 * other error code gives the server's parsed error text.
 */
package com.miviza.v2programmer.ui.fragment.getallModule

import android.app.Activity
import android.util.Log

import com.miviza.guest.data.Api.ApiHelper
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.propertymodules.GetAllModuleResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListOfAllModulesCallback(
    private val successHandler: (response: GetAllModuleResponse) -> Unit,
    private val failureHandler: (error: String) -> Unit,
    private val activity: Activity?
) : Callback<GetAllModuleResponse> {

    override fun onResponse(
        call: Call<GetAllModuleResponse>?,
        response: Response<GetAllModuleResponse>?
    ) {
        // Retrofit sets body only for 2xx responses and errorBody only for the others, so at most
        // one path below runs. A 2xx response with an empty body calls neither handler.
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

    override fun onFailure(call: Call<GetAllModuleResponse>?, t: Throwable?) {
        if (t != null) {
            Log.e("getAuth failure::", t.message ?: "")
            failureHandler("Oops! looks like we are having internal problems. Please try again later.")
        }
    }
}
