/*
 * Feeds column titles and OutStandingData rows to a fixtablelayout table through its IDataAdapter
 * callbacks, reading both lists at each call.
 */
package com.lorriro.tez.adapter

import android.widget.TextView

import com.app.feng.fixtablelayout.inter.IDataAdapter
import com.lorriro.tez.model.OutStandingData

class OutStandingTableAdapter(
    var titles: Array<String>,
    var data: MutableList<OutStandingData>
) : IDataAdapter {

    override fun getTitleAt(pos: Int): String {
        return titles[pos]
    }

    override fun getTitleCount(): Int {
        return titles.size
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Each row needs at least nine views, filled with id and then data1 to data8 in order; the id
     * also goes to the left column through convertLeftData.
     */
    override fun convertData(position: Int, bindViews: MutableList<out TextView>) {
        val item = data[position]
        bindViews[0].text = item.id
        bindViews[1].text = item.data1
        bindViews[2].text = item.data2
        bindViews[3].text = item.data3
        bindViews[4].text = item.data4
        bindViews[5].text = item.data5
        bindViews[6].text = item.data6
        bindViews[7].text = item.data7
        bindViews[8].text = item.data8
    }

    override fun convertLeftData(position: Int, bindView: TextView) {
        bindView.text = data[position].id
    }
}
