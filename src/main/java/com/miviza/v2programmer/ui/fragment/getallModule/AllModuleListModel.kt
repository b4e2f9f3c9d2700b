/*
 * Exposes the results of module-related server calls to observers through LiveData. Each method
 * raises the loading flag and hands a success lambda and a failure lambda to a repository.
 * Whichever lambda runs writes either into that method's own response field or the error string
 * into the API error LiveData. Loading and error state come from MyViewModel and are shared, so
 * overlapping calls drive one flag and one error slot. The list call goes through
 * AllModuleListRepository and the others through InstallModuleRepository.
 */
package com.miviza.v2programmer.ui.fragment.getallModule

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.guest.ui.fragments.verification.InstallModuleRepository
import com.miviza.v2programmer.data.Api.model.MyViewModel
import com.miviza.v2programmer.data.Api.model.battery.BatteryRequest
import com.miviza.v2programmer.data.Api.model.readModule.ReadModuleRequest
import com.miviza.v2programmer.data.Api.model.readModule.ReadModuleResponse
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyRequest
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyResponse
import com.miviza.v2programmer.data.Api.model.updateFirmware.UpdateFirmwareRequest
import com.miviza.v2programmer.data.Api.model.updateFirmware.UpdateFirmwareResponse
import com.miviza.v2programmer.model.login.propertymodules.GetAllModuleResponse
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.publickey.BatteryResponse

class AllModuleListModel : MyViewModel(){
    /**
     * There is one LiveData per call, and each holds only the latest successful response. Each
     * field is written only from its own call's success lambda and is not cleared when that call
     * fails.
     */
    var responseListModules = MutableLiveData<GetAllModuleResponse>()
    var responseTestModule = MutableLiveData<TestModuleResponse>()
    var responseSyncModule = MutableLiveData<SyncKeyResponse>()
    var responseUpdateFirmware = MutableLiveData<UpdateFirmwareResponse>()
    var responseReadModule = MutableLiveData<ReadModuleResponse>()
    var responseBatteryLevelModule = MutableLiveData<BatteryResponse>()

    /**
     * Fetches the module list for the given id and clears loading in both lambdas. A null activity
     * is passed through to the callback, which uses it only to log out on a 401.
     */
    fun getListofAllModules(id: Int,activity: Activity?){
        isLoading().value =true
        AllModuleListRepository.getListofAllModules(
            { response ->
                isLoading().value =false
                // Setting value directly must happen on the main thread, which holds here because
                // Retrofit's enqueue delivers its callbacks on the Android main thread.
                responseListModules.value = response
            },
            { error ->
                isLoading().value =false
                getApiError().value = error
            },id,activity)
    }

    /**
     * Sends the test request for the property; the response lands in responseTestModule and any
     * error string goes to the shared API error LiveData.
     */
    fun getTestKey(propertyId:Int,request: TestModuleRequest,activity: Activity){
        isLoading().value =true
        InstallModuleRepository.getTestKey(
            { response ->
                isLoading().value =true
                responseTestModule.value = response
            },
            { error ->
                isLoading().value =false
                getApiError().value = error
            },propertyId,request,activity)
    }
    fun updateFirmware(propertyId:Int,request: UpdateFirmwareRequest,activity: Activity){
        isLoading().value =true
        InstallModuleRepository.updateFirmware(
            { response ->
                isLoading().value =true
                responseUpdateFirmware.value = response
            },
            { error ->
                isLoading().value =false
                getApiError().value = error
            },propertyId,request,activity)
    }
    fun readModule(propertyId:Int,request: ReadModuleRequest,activity: Activity){
        isLoading().value =true
        InstallModuleRepository.readModule(
            { response ->
                isLoading().value =true
                responseReadModule.value = response
            },
            { error ->
                isLoading().value =false
                getApiError().value = error
            },propertyId,request,activity)
    }
    fun getSyncKey(propertyId:Int,request: SyncKeyRequest,activity: Activity){
        isLoading().value =true
        InstallModuleRepository.getSyncKey(
            { response ->
                isLoading().value =true
                responseSyncModule.value = response
            },
            { error ->
                isLoading().value =false
                getApiError().value = error
            },propertyId,request,activity)
    }
    /**
     * Unlike the other calls, this one passes no Activity, so the repository receives only the two
     * ids and the request.
     */
    fun addBatteryLevel(propertyId:Int,moduleId:Int,request: BatteryRequest){
        isLoading().value =true
        InstallModuleRepository.addBatteryLevel(
            { response ->
                isLoading().value =true
                responseBatteryLevelModule.value = response
            },
            { error ->
                isLoading().value =false
                getApiError().value = error
            },propertyId,moduleId,request)
    }
}
