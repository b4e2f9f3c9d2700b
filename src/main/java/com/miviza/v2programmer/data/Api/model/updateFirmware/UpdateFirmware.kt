package com.miviza.v2programmer.data.Api.model.updateFirmware

import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse

/**
 * A firmware update sends and gets back the same fields as a test: the module's id, signature and nonce; then
 * success, and data holding the payload for the module or the message to show.
 */
typealias UpdateFirmwareRequest = TestModuleRequest
typealias UpdateFirmwareResponse = TestModuleResponse
