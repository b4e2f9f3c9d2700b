/*
 * Login payload holding the token as a nullable JSON field.
 */
package com.miviza.v2programmer.model.login

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("token")
    val token: String? = null
)
