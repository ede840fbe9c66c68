package com.lorriro.tez.screen.ui.dma.dashboard

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lorriro.tez.R
import com.lorriro.tez.model.UserSummary
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezTextView

// the fragment initialization parameters
private const val ARG_PARAM1 = "param1"

/**
 * Use the [DMAUserStatisticsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DMAUserStatisticsFragment : TezFragment() {
    private var param1: UserSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Reading from arguments rather than a constructor lets the summary survive the
            // fragment being recreated by the system.
            param1 = it.getParcelable(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dma_user_statistics_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after inflation because populateData looks views up through requireView(), which
        // throws before a view exists.
        populateData()
    }

    @SuppressLint("SetTextI18n")
    private fun populateData() {
        // A missing argument or summary makes content null, so each label reads "(null)" and the
        // empty-state image stays hidden, since null never equals 0.
        val content = param1?.customerCreateSummary
        requireView().findViewById<TezTextView>(R.id.prospectCount).text =
            "Prospect ("+ content?.prospect.toString()+")"
        requireView().findViewById<TezTextView>(R.id.opportunityCount).text =
            "Opportunity ("+ content?.opportunity.toString()+")"
        requireView().findViewById<TezTextView>(R.id.customerCount).text =
            "Customer ("+ content?.customer.toString()+")"

        // Show the empty-state image only when all three counts are zero
        if (content?.prospect == 0 && content?.opportunity == 0 && content?.customer == 0) {
            // The image is never hidden here, so its default visibility in the layout decides what
            // shows when any count is non-zero.
            requireView().findViewById<ImageView>(R.id.imageNoActivity).visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param userSummary Summary shown by the fragment.
         * @return A new instance of fragment DMAUserStatisticsFragment.
         */
        fun newInstance(userSummary: UserSummary): DMAUserStatisticsFragment =
            DMAUserStatisticsFragment().apply {
                // Arguments must be set before the fragment is attached; onCreate reads them under
                // the same key.
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, userSummary)
                }
            }
    }
}
