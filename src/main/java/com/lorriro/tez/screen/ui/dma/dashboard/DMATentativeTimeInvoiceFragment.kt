/*
 * Builds one progress row for each tentative-time entry of the UserSummary passed in the
 * arguments, showing that entry's count as a share of the sum of all counts. Each row is inflated
 * from a row layout, coloured by its position from a typed colour array, and appended to a holder
 * LinearLayout once the fragment's view exists. A null or empty list adds nothing, and if all
 * counts are zero the no-activity image is shown instead of rows.
 */
package com.lorriro.tez.screen.ui.dma.dashboard

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.lorriro.tez.R
import com.lorriro.tez.model.UserSummary
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezTextView

private const val ARG_PARAM1 = "param1"

class DMATentativeTimeInvoiceFragment : TezFragment() {
    // TODO: Rename and change types of parameters
    private var param1: UserSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Stays null when no argument was given; the row builder then returns early.
            param1 = it.getParcelable(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dma_tentative_time_invoice_summary_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateData()
    }

    @SuppressLint("SetTextI18n")
    private fun populateData() {
        createDynamicTentativeTimeInvoiceRows()
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun createDynamicTentativeTimeInvoiceRows() {
        val tentativeTime = param1?.tentativeTime
        // With no entries, nothing is added and the no-activity image is left as the layout sets
        // it.
        if(tentativeTime == null || tentativeTime.isEmpty()) {
            return
        }
        // Null entries and null counts add 0; for example, counts 3, null and 5 give a sum of 8.
        val invoiceDurationSum = tentativeTime.sumBy { t -> t?.count ?: 0 }
        // Returning here also guards the division by the sum further down.
        if(invoiceDurationSum == 0) {
            val img = requireView().findViewById(R.id.imageNoActivity) as ImageView
            img.visibility = View.VISIBLE
            return
        }
        // Colours are picked by row index; getColor falls back to 0, which is a fully transparent
        // ARGB value, when there are more rows than colours.
        val colors = resources.obtainTypedArray(R.array.custom_progress_colors)
        tentativeTime.forEachIndexed { index, item ->
            val activityView =
                layoutInflater.inflate(R.layout.layout_tetative_invoice, null)
            val labelTentativeTime: TezTextView =
                activityView.findViewById(R.id.labelInvoiceDuration)
            labelTentativeTime.text = item?.tentativeTime
            val textViewInvoiceDurationPercentage: TezTextView =
                activityView.findViewById(R.id.invoiceDurationPercentage)
            // Shows the raw count over the total, for example "3 / 8".
            textViewInvoiceDurationPercentage.text =
                item?.count.toString() + " / " + invoiceDurationSum

            activityView.findViewById<ProgressBar>(R.id.invoiceDurationProgress).apply {
                progressBackgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorBlackRussian
                    )
                )
                progressTintList = ColorStateList.valueOf(colors.getColor(index, 0))
                // Integer division truncates: 3 * 100 / 8 gives 37. A null count gives 0.
                progress = item?.count?.times(100)?.div(invoiceDurationSum) ?: 0
                // Every inflated row carries the same ProgressBar id from its layout, so each gets
                // a fresh id to keep them distinct within the holder.
                id = ViewCompat.generateViewId()
            }

            val layoutProgress =
                requireView().findViewById<LinearLayout>(R.id.tentativeTimeProgressHolder)
            layoutProgress.addView(activityView)
        }
        // The TypedArray must be recycled after its last use, so no colour can be read from it
        // after this line.
        colors.recycle()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param userSummary Summary shown by the fragment.
         * @return A new instance of fragment DMATentativeTimeInvoiceFragment.
         */
        // TODO: Rename and change types and number of parameters
        fun newInstance(userSummary: UserSummary) =
            DMATentativeTimeInvoiceFragment().apply {
                // Passing the summary in the arguments bundle lets it survive fragment recreation,
                // where onCreate reads it again.
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, userSummary)
                }
            }
    }
}
