/*
 * Shows Stop items as rows with name, code and direction, and passes a tapped row's Stop to
 * OnStopClickListener. It keeps no selection state. setItems replaces the contents of the
 * constructor's list in place and redraws everything.
 */
package com.evvotix.time4bus.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.evvotix.time4bus.R
import com.evvotix.time4bus.widget.db.Stop

class StopAdapter(
    private val stopList: MutableList<Stop>,
    private val stopClickListener: OnStopClickListener
) : RecyclerView.Adapter<StopAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_view_stop_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = stopList[position]

        // Name and code are joined by one space, e.g. "Centrum" and "02" give "Centrum 02".
        holder.stopName.text = model.name + " " + model.code
        holder.stopDirection.text = model.direction

        // The listener is set again on each bind so a recycled holder reports its current stop.
        holder.container.setOnClickListener {
            stopClickListener.click(model)
        }

    }

    override fun getItemCount(): Int {
        return stopList.size
    }

    /**
     * Clears and refills the list passed to the constructor, so the caller's list changes too.
     */
    fun setItems(mList: List<Stop>) {
        stopList.clear()
        stopList.addAll(mList)
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ConstraintLayout = view.findViewById(R.id.container)
        val stopName: TextView = view.findViewById(R.id.stopName)
        val stopDirection: TextView = view.findViewById(R.id.stopDirection)
    }

}
