/*
 * Pairs a lock id with its battery level; either may be null.
 */
package com.miviza.v2programmer.data.Api.model.battery

data class BatteryRequest(
    var lockId: Int?,
    var level: Double?
)
