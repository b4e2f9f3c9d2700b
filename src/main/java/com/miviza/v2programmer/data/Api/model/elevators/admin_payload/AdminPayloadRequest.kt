/*
 * Holds a single nullable lock id for an admin payload request.
 */
package com.miviza.v2programmer.data.Api.model.elevators.admin_payload

data class AdminPayloadRequest(
    var lockId: Int?
)
