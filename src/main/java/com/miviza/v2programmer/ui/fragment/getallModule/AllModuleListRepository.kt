/*
 * Builds authenticated Retrofit calls from the shared WebService and enqueues them, wrapping the
 * caller's success and failure lambdas in a Callback for each response type. Each call passes
 * "Token " followed by the stored auth token as its first argument.
 */
package com.miviza.v2programmer.ui.fragment.getallModule

import android.app.Activity

import com.miviza.guest.data.Api.ApiHelper
import com.miviza.v2programmer.data.Api.WebService
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.model.login.propertymodules.GetAllModuleResponse
import com.miviza.v2programmer.model.login.properties.PropertiesResponse

object AllModuleListRepository {
    private val mService: WebService = ApiHelper.service

    fun getProperties(
        successHandler: (response: PropertiesResponse) -> Unit,
        failureHandler: (error: String) -> Unit,activity: Activity?
    ) {
        // When no token is stored it defaults to an empty string, giving "Token "; if the
        // preferences object is null, the string becomes "Token null". The call runs
        // asynchronously, so this method returns at once.
        mService.getProperyId("Token ${Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")}")
            .enqueue(PropertiesCallback(successHandler, failureHandler, activity))
    }
    fun getListofAllModules(
        successHandler: (response: GetAllModuleResponse) -> Unit,
        failureHandler: (error: String) -> Unit,id:Int,activity: Activity?
    ) {
        mService.getListAllModules("Token ${Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")}",id)
            .enqueue(ListOfAllModulesCallback(successHandler, failureHandler, activity))
    }
}
