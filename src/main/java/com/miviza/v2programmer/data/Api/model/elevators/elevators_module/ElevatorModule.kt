/*
 * Holds one elevator module with both its elevator_id and the nested Elevator; Java serialization
 * works only when the untyped public_key value is itself Serializable.
 */
package com.miviza.v2programmer.data.Api.model.elevators.elevators_module

data class ElevatorModule(
    val created: String,
    val drivetime: Int,
    val elevator: Elevator,
    val elevator_id: Int,
    val id: Int,
    val mac: String,
    val modified: String,
    val public_key: Any,
    val title: String
) : java.io.Serializable
