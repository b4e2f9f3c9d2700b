/*
 * Wraps one page of elevator modules together with its Pagination and a success flag.
 */
package com.miviza.v2programmer.data.Api.model.elevators.elevators_module

data class GetElevatorsModulesList(
    val data: List<ElevatorModule>,
    val pagination: Pagination,
    val success: Boolean
)
