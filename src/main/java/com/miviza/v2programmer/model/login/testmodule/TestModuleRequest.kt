/*
 * Models a request carrying a lock id, a signature and a nonce, which Gson maps to JSON.
 */
package com.miviza.v2programmer.model.login.testmodule

import com.google.gson.annotations.SerializedName

data class TestModuleRequest(
        @SerializedName("lockId")
        val lockId: Int? = null,
        @SerializedName("signature")
        val signature: String? = null,
        @SerializedName("nonce")
        val nonce: String? = null
)
