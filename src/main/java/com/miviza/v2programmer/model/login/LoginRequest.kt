/*
 * Credentials that Gson serializes as username and password JSON fields, both defaulting to null.
 */
package com.miviza.v2programmer.model.login

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("username")
    val username: String? = null,
    @SerializedName("password")
    val password: String? = null,
)
