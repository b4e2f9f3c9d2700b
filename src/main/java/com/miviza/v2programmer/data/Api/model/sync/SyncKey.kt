package com.miviza.v2programmer.data.Api.model.sync

import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse

/**
 * A sync sends and gets back the same fields as a test: the module's id, signature and nonce; then
 * success, and data holding the payload for the module or the message to show.
 */
typealias SyncKeyRequest = TestModuleRequest
typealias SyncKeyResponse = TestModuleResponse
