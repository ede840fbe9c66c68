/*
 * Runs a two-step sub dealer form in one layout: a customer info section and a product info
 * section whose list the user extends. onCreate obtains the ViewModel. onViewCreated attaches an
 * adapter with an empty list and registers the fragment as click listener for three controls, and
 * onClick routes by view id. controlLayoutVisibility swaps the sections, the back icon, the button
 * label and the step icon together, and records the current step in mActivePage, which decides
 * what the submit button does.
 */
package com.lorriro.tez.screen.ui.general.viewsubdealer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.CreateSubDealerAdapter
import com.lorriro.tez.model.SubDealerProductDivisionItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.addsubdealer.AddSubDealerFragment
import com.lorriro.tez.util.Util
import com.lorriro.tez.widget.TezButton

class ViewSubDealerFragment : TezFragment(),
    View.OnClickListener {

    private lateinit var viewModel: ViewSubDealerViewModel
    private lateinit var createSubDealerAdapter: CreateSubDealerAdapter

    /**
     * Either PAGE_CUSTOMER_INFO or PAGE_PRODUCT_INFO; it starts on the customer step and only
     * controlLayoutVisibility changes it.
     */
    private var mActivePage: Int = PAGE_CUSTOMER_INFO

    companion object {
        private const val PAGE_CUSTOMER_INFO = 0
        private const val PAGE_PRODUCT_INFO = 1

        fun newInstance() = AddSubDealerFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.add_sub_dealer_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts with an empty list; in this fragment rows come only from actionAdd
        // clicks.
        createSubDealerAdapter = CreateSubDealerAdapter(requireContext(), ArrayList<SubDealerProductDivisionItem>())
        view.findViewById<RecyclerView>(R.id.productDivisionList).adapter = createSubDealerAdapter

        registerListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ViewSubDealerViewModel::class.java)
    }

    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.goBack ).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.actionAdd ).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.actionSubmit -> {
                // On the product step the submit button does nothing in this method.
                if (mActivePage == PAGE_CUSTOMER_INFO) {
                    controlLayoutVisibility(true)
                }
            }

            R.id.goBack -> {
                controlLayoutVisibility(false)
            }

            R.id.actionAdd -> {
                // Each click appends an item built from the same constant values, so repeated
                // clicks add identical rows.
                createSubDealerAdapter.addItem(getSubDealerDivisionItem())

                // Move focus to the end of the scrolling list
                requireView().findViewById<ScrollView>(R.id.scroller).post {
                    // Posted so the scroll runs after the view has been laid out with the new row;
                    // scrolling at once could stop above it.
                    requireView().findViewById<ScrollView>(R.id.scroller).fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
        }
    }

    /**
     * When isForward is true, the product step is shown: the customer section is hidden, the back
     * icon is shown, the button is labelled submit and the customer icon is filled amber. When it
     * is false, the customer step is restored with a dashed icon outline. E.g. actionSubmit on
     * page 0 calls this with true and mActivePage becomes 1.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.layoutCustomerInfo).visibility = if (isForward) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layoutProductInfo).visibility = if (isForward) View.VISIBLE else View.GONE

        requireView().findViewById<ImageView>(R.id.goBack).visibility = if (isForward) View.VISIBLE else View.GONE

        requireView().findViewById<TezButton>(R.id.actionSubmit).text = if (isForward) getString(R.string.action_submit) else getString(R.string.action_next)

        if (isForward) {
            requireView().findViewById<ImageView>(R.id.iconCustomerInfo).setBackgroundResource(R.drawable.bg_round)
            Util.setBackgroundTint(requireContext(), requireView().findViewById(R.id.iconCustomerInfo), R.color.colorAmber400)
        } else {
            requireView().findViewById<ImageView>(R.id.iconCustomerInfo).setBackgroundResource(R.drawable.shape_round_dashed_line)
        }

        mActivePage = if (isForward) PAGE_PRODUCT_INFO else PAGE_CUSTOMER_INFO
    }

    private fun getSubDealerDivisionItem(): SubDealerProductDivisionItem {
        return SubDealerProductDivisionItem("Single Phase Pumps", "Example Traders", 0, 0)
    }
}
