/*
 * Shows a list of MeetingItem values in a RecyclerView. newInstance stores the list in the
 * arguments Bundle under "intent_extra_key_1". onCreate reads it back into mItems, and
 * onViewCreated hands mItems to the adapter and then chooses between the empty-list message and
 * the completed state. mItems must be filled in onCreate before onViewCreated builds the adapter,
 * or the adapter gets the empty default.
 */
package com.lorriro.tez.screen.ui.general.meetinglist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.MeetingListAdapter
import com.lorriro.tez.model.MeetingItem
import com.lorriro.tez.screen.base.TezFragment

class MeetingListFragment : TezFragment() {

    private lateinit var meetingListAdapter: MeetingListAdapter
    /**
     * Starts empty, so a fragment created without arguments shows the no-items message.
     */
    private var mItems: List<MeetingItem> = emptyList()

    companion object {

        @JvmStatic
        fun newInstance(pair: List<MeetingItem>?): MeetingListFragment {
            val meetingListFragment = MeetingListFragment()
            meetingListFragment.arguments = Bundle().apply {
                // pair!! throws on a null list, so callers must pass a list. It is copied into an
                // ArrayList because putParcelableArrayList takes that type.
                putParcelableArrayList(
                    "intent_extra_key_1",
                    ArrayList(pair!!)
                )
            }
            return meetingListFragment
        }
    }

    private var viewModel: MeetingListViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.meeting_list_fragment, container, false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null)
            mItems = getExtraData("intent_extra_key_1") as List<MeetingItem>

        viewModel = ViewModelProviders.of(this).get(MeetingListViewModel::class.java)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        meetingListAdapter = MeetingListAdapter(context!!, mItems)
        getView()!!.findViewById<RecyclerView>(R.id.meetingList).adapter = meetingListAdapter
        updateProgressStatus()
    }

    /**
     * With zero items the label_no_items text is shown. Any other size, such as one item, ends the
     * lookup state instead.
     */
    private fun updateProgressStatus() {
        if (mItems.isEmpty()) {
            showLookUpMessage(getString(R.string.label_no_items))
        } else
            lookUpCompleted()
    }


}
