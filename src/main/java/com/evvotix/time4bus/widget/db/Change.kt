/*
 * Holds one entry of a stop's changes: two strings and an integer.
 */
package com.evvotix.time4bus.widget.db

class Change(val ln: String, val ltn: String, val st: Int)
