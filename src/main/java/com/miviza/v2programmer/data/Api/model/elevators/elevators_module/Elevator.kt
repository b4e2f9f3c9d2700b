/*
 * Holds one elevator record, tied to a property through property_id, and Serializable.
 */
package com.miviza.v2programmer.data.Api.model.elevators.elevators_module

data class Elevator(
    val created: String,
    val id: Int,
    val modified: String,
    val property_id: Int,
    val title: String
) : java.io.Serializable
