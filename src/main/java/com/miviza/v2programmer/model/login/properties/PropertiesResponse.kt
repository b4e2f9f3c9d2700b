/*
 * Response wrapping a single DataItem rather than a list, with a nullable success flag.
 */
package com.miviza.v2programmer.model.login.properties

import com.google.gson.annotations.SerializedName

data class PropertiesResponse(
    @SerializedName("data")
    val data: DataItem? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
