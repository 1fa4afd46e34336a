/*
 * Describes one vehicle's make, operator, capacity and onboard equipment.
 */
package com.evvotix.time4bus.departures.model

/**
 * Every property is nullable, so each may be absent, and equality compares all thirteen.
 */
data class VehicleInfo(
    val name: String?,
    val type: String?,
    val brand: String?,
    val model: String?,
    val operator: String?,
    val depot: String?,
    val prodYear: Int?,
    val regNum: String?,
    val capacity: Int?,
    val lowFloor: Boolean?,
    val airConditioning: Boolean?,
    val ticketMachine: Boolean?,
    val ticketMachineType: Int?
)
