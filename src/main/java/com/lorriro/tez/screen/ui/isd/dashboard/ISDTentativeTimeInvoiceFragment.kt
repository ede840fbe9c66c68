/*
 * Displays the tentative-time-invoice dashboard layout. The fragment only inflates that XML in
 * onCreateView and holds no state, view model or listeners, so everything shown comes from the
 * layout itself.
 */
package com.lorriro.tez.screen.ui.isd.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezFragment

private const val ARG_PARAM1 = "param1"

/**
 * A simple [TezFragment] subclass.
 * Use the [ISDTentativeTimeInvoiceFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ISDTentativeTimeInvoiceFragment : TezFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.isd_dashboard_tentative_time_invoice_fragment, container, false)
    }

    /**
     * newInstance returns a fragment with no arguments, because the empty apply block sets no
     * Bundle, so every instance is the same.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ISDTentativeTimeInvoiceFragment.
         */
        @JvmStatic
        fun newInstance() =
            ISDTentativeTimeInvoiceFragment().apply {

            }
    }
}
