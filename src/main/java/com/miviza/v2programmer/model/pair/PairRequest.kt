/*
 * Models a request carrying a lock id, a payload with its own signature, a nonce, a signature and
 * a mac.
 */
package com.miviza.v2programmer.model.pair

import com.google.gson.annotations.SerializedName

/**
 * All fields are read-only and default to null, and their JSON keys match the property names.
 */
data class PairRequest(
        @SerializedName("lockId")
        val lockId: Int? = null,
        @SerializedName("payload")
        val payload: String? = null,
        @SerializedName("payloadSignature")
        val payloadSignature: String? = null,
        @SerializedName("nonce")
        val nonce: String? = null,
        @SerializedName("signature")
        val signature: String? = null,
        @SerializedName("mac")
        val mac: String? = null
)
