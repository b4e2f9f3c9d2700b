/*
 * Login reply: a nullable token payload plus a nullable success flag.
 */
package com.miviza.v2programmer.model.login

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("data")
    val data: Data? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
