/*
 * Runs the install screen's two server requests through InstallModuleRepository and publishes what
 * comes back as LiveData. Each call raises the shared loading flag first. Whichever callback
 * returns lowers it, then sets either that call's own response LiveData or the shared API error,
 * so observers see loading end before the result.
 */
package com.miviza.guest.ui.fragments.verification

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.v2programmer.data.Api.model.MyViewModel
import com.miviza.v2programmer.model.pair.PairRequest
import com.miviza.v2programmer.model.publickey.PublicKeyRequest
import com.miviza.v2programmer.model.publickey.PublicKeyResponse

/**
 * ViewModel behind the install screen: the module's public key and pairing requests, each
 * published on its own LiveData, failures on the shared API error.
 */
class InstallModuleModel : MyViewModel() {
    var responsePublicKeyModule = MutableLiveData<PublicKeyResponse>()
    /**
     * Pair replies come back as PublicKeyResponse too, the same type as the public key reply.
     */
    var responsePairModule = MutableLiveData<PublicKeyResponse>()

    fun getPublicKey(propertyId: Int, request: PublicKeyRequest, activity: Activity) {
        isLoading().value = true
        InstallModuleRepository.getPublicKey(
            { response ->
                isLoading().value = false
                responsePublicKeyModule.value = response
            },
            { error ->
                isLoading().value = false
                // getPairKey reports its failures here as well, so this LiveData alone does not
                // tell which request failed.
                getApiError().value = error
            }, propertyId, request, activity)
    }

    fun getPairKey(propertyId: Int, request: PairRequest, activity: Activity) {
        isLoading().value = true
        InstallModuleRepository.getPairKey(
            { response ->
                isLoading().value = false
                responsePairModule.value = response
            },
            { error ->
                isLoading().value = false
                getApiError().value = error
            }, propertyId, request, activity)
    }
}
