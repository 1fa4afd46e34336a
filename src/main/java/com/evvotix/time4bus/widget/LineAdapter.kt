/*
 * Shows Line items as tappable rows with the line name, a style chosen from the name and an icon
 * chosen from the type. Selection lives in selectedLines, not in the views. A tap first tells
 * OnLineClickListener the row's state before the tap, then flips the views and updates the set, so
 * later binds show the new state.
 */
package com.evvotix.time4bus.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evvotix.time4bus.R
import com.evvotix.time4bus.widget.db.Line

/**
 * setItems clears and refills lineList in place, so the list passed in is changed too. The picked
 * lines are kept here, so a recycled row shows its own line's state; setItems drops them.
 */
class LineAdapter(
    private val lineList: MutableList<Line>,
    private val lineClickListener: OnLineClickListener,
    private val context : Context

) : RecyclerView.Adapter<LineAdapter.ViewHolder>() {
    /**
     * Membership uses Line's equals and hashCode, so lines that compare equal share one selection
     * state.
     */
    private val selectedLines = mutableSetOf<Line>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_view_line_item, parent, false)

        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = lineList[position]

        holder.lineName.text = model.name
        // The state comes from the set on every bind, because a recycled holder may still carry
        // another line's selection.
        holder.container.isSelected = model in selectedLines
        holder.lineName.isSelected = model in selectedLines

        holder.container.setOnClickListener {
            // The listener gets the state from before the tap: true means this tap deselects the
            // line.
            lineClickListener.click(model, holder.container.isSelected)
            holder.container.isSelected = !holder.container.isSelected
            holder.lineName.isSelected = !holder.lineName.isSelected
            // Keeps the set in step with the views so the state survives scrolling and rebinding.
            if (holder.container.isSelected) selectedLines.add(model) else selectedLines.remove(model)
        }

        // Any name containing "N" anywhere, e.g. "N12", gets the dark style. Both branches set
        // colour and background so a recycled row never keeps the other style.
        if(model.name.contains("N")) {
            holder.lineName.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.container.background = ContextCompat.getDrawable(context, R.drawable.line_dark_background)
        }
        else {
            holder.lineName.setTextColor(ContextCompat.getColor(context, R.color.color_dark_white_selector))
            holder.container.background = ContextCompat.getDrawable(context, R.drawable.line_light_background)
        }

        setImageType(holder, model)

    }

    // Picks the icon by line type code; unknown types show no icon
    private fun setImageType(holder: ViewHolder, model: Line) {
        when(model.type) {
            "A" -> holder.lineIcon.setImageResource(R.drawable.ic_bus_offline)
            "K" -> holder.lineIcon.setImageResource(R.drawable.ic_train_offline)
            "M" -> holder.lineIcon.setImageResource(R.drawable.ic_metro_offline)
            "T" -> holder.lineIcon.setImageResource(R.drawable.ic_trum_offline)
            else -> holder.lineIcon.setImageDrawable(null)
        }
    }

    fun setItems(mList: List<Line>) {
        selectedLines.clear()
        lineList.clear()
        lineList.addAll(mList)
        // Rebinds every visible row, which clears their selection now that the set is empty.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lineList.size
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val container: ConstraintLayout = view.findViewById(R.id.lineContainer)
        val lineIcon: ImageView = view.findViewById(R.id.lineIcon)
        val lineName: TextView = view.findViewById(R.id.lineName)
    }

}
