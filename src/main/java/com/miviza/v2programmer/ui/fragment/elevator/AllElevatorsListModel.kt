/*
 * Connects the elevator screens to repository requests and publishes each result through LiveData
 * that the UI observes. Each method sets the shared loading flag from MyViewModel, starts one
 * request with a success callback and an error callback, and writes the result into that request's
 * own field. Every failure goes to the shared getApiError() stream, so an error observer cannot
 * tell which request failed. The callbacks assign with .value, which LiveData allows only on the
 * main thread, so the repositories must invoke them there.
 */
package com.miviza.v2programmer.ui.fragment.elevator

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.guest.ui.fragments.verification.InstallModuleRepository
import com.miviza.v2programmer.data.Api.model.MyViewModel
import com.miviza.v2programmer.data.Api.model.battery.BatteryRequest
import com.miviza.v2programmer.data.Api.model.elevators.GetElevatorsResponse
import com.miviza.v2programmer.data.Api.model.elevators.admin_payload.AdminPayloadRequest
import com.miviza.v2programmer.data.Api.model.elevators.elevators_module.GetElevatorsModulesList
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyRequest
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyResponse
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.publickey.BatteryResponse

class AllElevatorsListModel : MyViewModel() {

    /**
     * These are var, so assigning a new MutableLiveData to a field cuts off observers still
     * attached to the old instance.
     */
    var responseListElevators = MutableLiveData<GetElevatorsResponse>()
    var responseListElevatorModule = MutableLiveData<GetElevatorsModulesList>()
    /**
     * Admin and sync results share the SyncKeyResponse type but have separate streams, so one does
     * not overwrite the other.
     */
    var responseAdminModule = MutableLiveData<SyncKeyResponse>()
    var responseSyncModule = MutableLiveData<SyncKeyResponse>()
    var responseTestModule = MutableLiveData<TestModuleResponse>()
    var responseBatteryLevelModule = MutableLiveData<BatteryResponse>()

    /**
     * Unlike the other methods, this one accepts a null activity and hands it to the repository
     * unchanged.
     */
    fun getListofAllElevators(id: Int, activity: Activity?) {
        isLoading().value = true
        AllElevatorsListRepository.getListofAllElevators(
            {
                // The flag is cleared before the data is set, so an observer reacting to the new
                // list already sees loading as false.
                isLoading().value = false
                responseListElevators.value = it
            },
            {
                isLoading().value = false
                getApiError().value = it
            },
            id,   activity
        )
    }

    /**
     * Both ids are Int, so passing them in swapped order would still compile; the repository
     * receives propertyId first, then elevatorId.
     */
    fun getListModuleElevators(propertyId: Int, elevatorId: Int,  activity: Activity) {
        isLoading().value = true
        AllElevatorsListRepository.getModuleListofElevators(
            {
                isLoading().value = false
                responseListElevatorModule.value = it
            },
            {
                isLoading().value = false
                getApiError().value = it
            },
            propertyId,
            elevatorId,
            activity
        )
    }


    fun getAdminPayload(
        propertyId: Int,
         elevatorId: Int,
        request: AdminPayloadRequest, activity: Activity
    ) {
        isLoading().value = true
        AllElevatorsListRepository.getAdminPayload(
            {
                isLoading().value = false
                responseAdminModule.value = it
            },
            {
                isLoading().value = false
                getApiError().value = it
            },
            propertyId, elevatorId,  request,
              activity
        )
    }

    fun getSyncPayload(
        propertyId: Int,
         elevatorId: Int,
        request: SyncKeyRequest,
        activity: Activity
    ) {
        isLoading().value = true
        AllElevatorsListRepository.getSyncPayload(
            {
                isLoading().value = true
                responseSyncModule.value = it
            },
            {
                isLoading().value = false
                getApiError().value = it
            },
            propertyId, elevatorId, request, activity
        )
    }

    fun getTestPayload(
        propertyId: Int,
        elevatorId: Int,
        request: TestModuleRequest,
        activity: Activity
    ) {
        isLoading().value = true
        AllElevatorsListRepository.getTestPayload(
            {
                isLoading().value = true
                responseTestModule.value = it
            },
            {
                isLoading().value = false
                getApiError().value = it
            },
            propertyId, elevatorId, request, activity
        )
    }

    /**
     * This method uses InstallModuleRepository rather than AllElevatorsListRepository, passes no
     * activity, and identifies the target by module id instead of elevator id.
     */
    fun addBatteryLevel(
        propertyId: Int,
        moduleId: Int,
        request: BatteryRequest
    ) {
        isLoading().value = true
        InstallModuleRepository.addBatteryLevel(
            {
                isLoading().value = false
                responseBatteryLevelModule.value = it
            },
            {
                isLoading().value = false
                getApiError().value = it
            },
            propertyId, moduleId, request
        )
    }
}
