/*
 * Shows a month-wise customer creation chart in a WebView. An HTML template is read from the app's
 * assets, its format specifiers are filled with the current-month and last-month counts from the
 * UserSummary in the arguments, and the page is loaded with the asset folder as base URL.
 * newInstance stores the summary, onCreate reads it back, and onViewCreated configures the WebView
 * and then loads the chart, so populateData needs the view to exist.
 */
package com.lorriro.tez.screen.ui.dma.dashboard

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.lorriro.tez.R
import com.lorriro.tez.model.UserSummary
import com.lorriro.tez.screen.base.TezFragment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

private const val ARG_PARAM1 = "param1"

class DMAMonthWiseFragment : TezFragment() {
    // TODO: Rename and change types of parameters
    private var param1: UserSummary? = null
    /**
     * Base URL for loadDataWithBaseURL, so relative references inside the template resolve against
     * the asset folder.
     */
    private val mAssetPath: String = "file:///android_asset/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast to the non-null type throws if the argument is absent; a fragment built
            // through newInstance always has it.
            param1 = it.getParcelable<Parcelable>(ARG_PARAM1) as UserSummary
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dma_month_wise_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateData()
    }

    @SuppressLint("SetTextI18n", "SetJavaScriptEnabled")
    private fun populateData() {
        val wbSettings = requireView().findViewById<WebView>(R.id.webView).settings
        wbSettings.javaScriptEnabled = true
        wbSettings.builtInZoomControls = false
        // A transparent background lets the fragment's own layout show behind the chart.
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(
            ContextCompat.getColor(requireContext(), R.color.colorTransparent)
        )

        loadChart()
    }

    private fun loadChart() {
        var htmlString: String
        try {
            val tagStream = resources.assets.open("graph_customer_creation_analysis.html")
            htmlString = String(tagStream.readFully())
        } catch (e: IOException) {
            // If the asset can't be read, the page content becomes empty instead of the fragment
            // crashing.
            htmlString = ""
        }
        // Missing summary data falls back to 0, so the format call always gets two integers.
        val currentMonth = param1?.customerCreateMonthWise?.currentMonth ?: 0
        val lastMonth = param1?.customerCreateMonthWise?.lastMonth ?: 0
        // String.format fills the specifiers in order; for example, counts 12 and 9 turn a pair
        // like %d … %d into 12 … 9.
        htmlString = String.format(htmlString ?: "", currentMonth, lastMonth)
        requireView().findViewById<WebView>(R.id.webView)
            .loadDataWithBaseURL(mAssetPath, htmlString, "text/html", Charsets.UTF_8.toString(), null)
        requireView().findViewById<WebView>(R.id.webView).requestFocusFromTouch()
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; a 2500-byte asset is typically
     * read as 1024, 1024 and 452 bytes.
     */
    private fun InputStream.readFully(): ByteArray {
        val buffer = ByteArrayOutputStream()
        val data = ByteArray(1024)
        do {
            val nRead = read(data)
            if(nRead == -1) {
                break;
            }
            buffer.write(data, 0, nRead)
        } while (true)
        return buffer.toByteArray()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param userSummary Summary shown by the fragment.
         * @return A new instance of fragment DMAMonthWiseFragment.
         */
        // TODO: Rename and change types and number of parameters
        fun newInstance(userSummary: UserSummary) =
            DMAMonthWiseFragment().apply {
                // Passing the summary in the arguments bundle lets it survive fragment recreation,
                // where onCreate reads it again.
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, userSummary)
                }
            }
    }
}
