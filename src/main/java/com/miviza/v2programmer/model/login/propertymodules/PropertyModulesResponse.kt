/*
 * Gson reads a response holding a success flag and a nested Data payload.
 */
package com.miviza.v2programmer.model.login.propertymodules

import com.google.gson.annotations.SerializedName

data class PropertyModulesResponse(
        @SerializedName("data")
        val data: Data? = null,
        @SerializedName("success")
        val success: Boolean? = null
)
