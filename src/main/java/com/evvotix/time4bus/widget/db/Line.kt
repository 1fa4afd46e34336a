/*
 * Holds one row of the lines table; three text fields are nullable.
 */
package com.evvotix.time4bus.widget.db

class Line(val id: Int, val operatorId: Int, val name: String, val type: String?, val vehicleType: String, val kid: Int, val dateFrom: String?, val timestamp: String?)
