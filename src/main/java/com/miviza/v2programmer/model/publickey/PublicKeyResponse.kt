/*
 * Gson-mapped server reply carrying a success flag and a single data string.
 */
package com.miviza.v2programmer.model.publickey

import com.google.gson.annotations.SerializedName

data class PublicKeyResponse(
    @SerializedName("data")
    val data: String? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
