/*
 * Reports a tapped line with its selection state before the tap.
 */
package com.evvotix.time4bus.widget

import com.evvotix.time4bus.widget.db.Line

interface OnLineClickListener {
    fun click(line: Line, selected: Boolean)
}
