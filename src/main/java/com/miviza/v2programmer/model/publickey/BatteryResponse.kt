/*
 * Gson-mapped server reply carrying a success flag and a string-to-string data map.
 */
package com.miviza.v2programmer.model.publickey

import com.google.gson.annotations.SerializedName

data class BatteryResponse(
    @SerializedName("data")
    val data: MutableMap<String,String>? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
