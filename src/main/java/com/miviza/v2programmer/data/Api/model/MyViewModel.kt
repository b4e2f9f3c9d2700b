package com.miviza.v2programmer.data.Api.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Open so other view models can share isLoading and apiError; both start with a null value.
 */
open class MyViewModel : ViewModel() {

    // LiveData to track the loading state
    @get:JvmName("loadingLiveData")
    var  isLoading = MutableLiveData<Boolean>()

    // LiveData to hold the API error message
    @get:JvmName("apiErrorLiveData")
    var  apiError = MutableLiveData<String>()

    fun isLoading() = isLoading

    fun getApiError() = apiError
}
