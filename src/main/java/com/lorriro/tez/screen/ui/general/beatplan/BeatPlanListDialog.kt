/*
 * Builds the day list when the dialog is created. Each date key of the map becomes one inflated
 * row, in sorted order. The row's title is the date reformatted from yyyy-MM-dd, and its body
 * joins each area's location name with a status label. The rows are built only from the map passed
 * in.
 */
package com.lorriro.tez.screen.ui.general.beatplan

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.lorriro.tez.R
import com.lorriro.tez.model.BeatPlanAreaItem
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.widget.TezTextView

/**
 * Lists a plan's days, each with its areas and their status, from the areas grouped by date.
 */
class BeatPlanListDialog(context: Context, private val groupedArea: Map<String?, List<BeatPlanAreaItem>>?) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.beat_plan_list_dialog)
        val dayList = findViewById<LinearLayout>(R.id.dayList)
        // A null map leaves the list empty. Keys sort as strings, so yyyy-MM-dd dates come out in
        // calendar order, and a null key sorts first.
        groupedArea?.entries?.sortedBy { it.key }?.forEach { (date, areas) ->
            val row = LayoutInflater.from(context).inflate(R.layout.beat_plan_item, dayList, false)
            row.findViewById<TezTextView>(R.id.title).text = DateUtil.convertedDate("yyyy-MM-dd", "dd MMM, EEE", date.toString())
            // joinToString separates with ", " by default, for example "Alpha (Approved), Beta
            // (Pending)".
            row.findViewById<TezTextView>(R.id.location).text = areas.joinToString { "${it.locationName} (${statusOf(it)})" }
            dayList.addView(row)
        }
    }

    /**
     * The checks run in order, so an area that reports both approved and completed shows as
     * approved. An area matching none counts as pending, and a rejected one fills its reason into
     * the format string.
     */
    private fun statusOf(area: BeatPlanAreaItem): String = when {
        area.isApproved() -> context.getString(R.string.status_approved)
        area.isRejected() -> context.getString(R.string.label_rejected_reason, area.reason)
        area.isCompleted() -> context.getString(R.string.status_completed)
        else -> context.getString(R.string.status_pending)
    }
}
