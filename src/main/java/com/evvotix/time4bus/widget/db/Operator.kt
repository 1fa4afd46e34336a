/*
 * Holds one operator record; description, coordinates and both image fields may be null.
 */
package com.evvotix.time4bus.widget.db

class Operator(val id: Int, val schedule: String, val name: String, val description: String?, val latitude: Double?, val longitude: Double?, val testing: Boolean, val image: String?, val imageDark: String?, val downloaded: Boolean, val currentSelected: Boolean)
