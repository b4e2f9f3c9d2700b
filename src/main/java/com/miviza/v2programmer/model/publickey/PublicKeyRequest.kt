/*
 * Request body holding a lock id, together with a nonce and its signature.
 */
package com.miviza.v2programmer.model.publickey

data class PublicKeyRequest(
    var lockId: Int?,
    var nonce: String?,
    var signature: String?
)
