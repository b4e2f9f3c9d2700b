/*
 * Wraps a page of elevators with its paging details and success flag.
 */
package com.miviza.v2programmer.data.Api.model.elevators

data class GetElevatorsResponse(
    val data: List<Elevator>,
    val pagination: Pagination,
    val success: Boolean
)
