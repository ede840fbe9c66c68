/*
 * Shows a UserSummary's revenue progress on a slide: the target and collected amounts as text, a
 * truncated percentage label and a gauge. The summary comes from the arguments in onCreate, and
 * populateData runs after the view exists. Separate checks then show a no-activity image when
 * nothing was achieved and hide the target row when there is no target.
 */
package com.lorriro.tez.screen.ui.general.screenslide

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
import com.lorriro.tez.widget.gauge.GaugeSeekBar

private const val ARG_PARAM1 = "param1"

class ScreenSlideFragment : TezFragment() {
    private var param1: UserSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Throws if arguments exist but lack the key; newInstance always stores it.
            param1 = it.getParcelable(ARG_PARAM1)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_screen_slide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateData()
    }

    @SuppressLint("SetTextI18n")
    private fun populateData() {
        // Both amounts must be non-null, otherwise the text fields, label and gauge keep the
        // values from the layout.
        param1?.achievement?.let { achievement ->
            if (achievement.revenueTarget != null
                && achievement.achieveAmount != null) {
                requireView().findViewById<TezTextView>(R.id.targetAmount).text = achievement.revenueTarget.toString()
                requireView().findViewById<TezTextView>(R.id.amountCollected).text = achievement.achieveAmount.toString()

                // Only positive amounts produce a ratio; zero or a negative value in either one
                // falls to the 0 % branch, which also keeps the target out of a zero division.
                if (achievement.achieveAmount > 0 && achievement.revenueTarget > 0) {
                    // The result is a truncated percentage, e.g. 450 of 1000 gives 45.
                    val progress = (achievement.achieveAmount * 100 / achievement.revenueTarget).toLong()
                    // The label caps at 100, e.g. 1500 of 1000 shows "100 %".
                    requireView().findViewById<TezTextView>(R.id.progressText).text = if(progress > 100) "100 %" else "$progress %"
                    // The gauge takes a fraction rather than a percentage, e.g. 450 of 1000 gives
                    // 0.45.
                    requireView().findViewById<GaugeSeekBar>(R.id.progress).progress = (achievement.achieveAmount / achievement.revenueTarget).toFloat()
                }else{
                    requireView().findViewById<TezTextView>(R.id.progressText).text = "0 %"
                    requireView().findViewById<GaugeSeekBar>(R.id.progress).progress = 0F
                }
            }
        }

        // Runs even when the block above was skipped: a null or zero amount shows the image, while
        // a negative one does not.
        if((param1?.achievement?.achieveAmount ?: 0.0) == 0.0){
            requireView().findViewById<ImageView>(R.id.imageNoActivity).visibility = View.VISIBLE
        }

        // A null or zero target hides both its title and its value.
        if((param1?.achievement?.revenueTarget ?: 0.0) == 0.0){
            requireView().findViewById<TezTextView>(R.id.targetAmountTitle).visibility = View.GONE
            requireView().findViewById<TezTextView>(R.id.targetAmount).visibility = View.GONE
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param userSummary Summary shown on the slide.
         * @return A new instance of fragment ScreenSlideFragment.
         */
        fun newInstance(userSummary: UserSummary) =
            ScreenSlideFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, userSummary)
                }
            }
    }
}
