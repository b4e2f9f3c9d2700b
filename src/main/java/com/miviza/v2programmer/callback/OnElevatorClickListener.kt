/*
 * Delivers a chosen Elevator item, which may be null, to its listener.
 */
package com.miviza.v2programmer.callback

import com.miviza.v2programmer.data.Api.model.elevators.Elevator

interface OnElevatorClickListener {
    fun onElevatorClickListener(itemData: Elevator?)
}
