/*
 * Turns the two repository callbacks into LiveData that observers can watch. Each request sets
 * isLoading() to true first. When the reply arrives, it sets isLoading() back to false and then
 * stores either the result in that request's own field or the error text in apiError.
 */
package com.miviza.guest.ui.fragments.verification

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.miviza.v2programmer.data.Api.model.MyViewModel
import com.miviza.v2programmer.model.login.LoginRequest
import com.miviza.v2programmer.model.login.LoginResponse
import com.miviza.v2programmer.model.login.properties.PropertiesResponse
import com.miviza.v2programmer.ui.fragment.elevator.AllElevatorsListRepository

class LoginModel : MyViewModel() {

    var response = MutableLiveData<LoginResponse>()
    var responseModules = MutableLiveData<PropertiesResponse>()

    /**
     * The login result goes to response. 401 replies are handled inside LoginRepository and reach
     * neither callback, so for them neither isLoading() nor response changes here.
     */
    fun getAuthToken(request: LoginRequest, activity: FragmentActivity) {

        isLoading().value = true
        LoginRepository.getAuthCode({
            isLoading().value = false
            response.value = it
        }, {
            isLoading().value = false
            apiError.value = it
                               },request, activity)
    }

    fun getProperties(activity: FragmentActivity) {

        isLoading().value = true
        AllElevatorsListRepository.getProperties({
            isLoading().value = false
            responseModules.value = it
        }, {
            isLoading().value = false
            apiError.value = it
        }, activity)
    }
}
