/*
 * Holds one elevator record, tied to a property by property_id.
 */
package com.miviza.v2programmer.data.Api.model.elevators

data class Elevator(
    val created: String,
    val id: Int,
    val modified: String,
    val property_id: Int,
    val title: String
)
