/*
 * Gson reads a response whose data is a plain string, plus a success flag.
 */
package com.miviza.v2programmer.model.login.testmodule

import com.google.gson.annotations.SerializedName

data class TestModuleResponse(
        @SerializedName("data")
        val data: String? = null,
        @SerializedName("success")
        val success: Boolean? = null
)
