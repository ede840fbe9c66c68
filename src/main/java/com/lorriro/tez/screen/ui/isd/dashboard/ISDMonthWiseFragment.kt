/*
 * Shows three monthly achievement figures as a chart drawn by JavaScript inside a WebView.
 * newInstance puts the UserSummary into the arguments, and onCreate reads it back. onViewCreated
 * turns on JavaScript, exposes a bridge named "app", and loads an HTML asset whose format
 * placeholders are filled with the figures. The page can call app.callDrawWithData() to have
 * drawChart() run shortly afterwards.
 */
package com.lorriro.tez.screen.ui.isd.dashboard

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.lorriro.tez.R
import com.lorriro.tez.model.UserSummary
import com.lorriro.tez.screen.base.TezFragment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

private const val ARG_PARAM1 = "param1"

class ISDMonthWiseFragment : TezFragment() {

    private var param1: UserSummary? = null

    companion object {
        fun newInstance(userSummary: UserSummary) =
            ISDMonthWiseFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, userSummary)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Expects the arguments set by newInstance. Without them param1 stays null and every
            // figure is drawn as 0.
            param1 = it.getParcelable<Parcelable>(ARG_PARAM1) as UserSummary
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.isd_month_wise_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateData()
    }

    @SuppressLint("SetTextI18n", "SetJavaScriptEnabled")
    private fun populateData() {
        val webView = requireView().findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        with(webSettings) {
            javaScriptEnabled = true
            builtInZoomControls = false
        }
        webView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTransparent))
        // The page reaches this object as window.app. Only methods marked @JavascriptInterface are
        // callable from it.
        webView.addJavascriptInterface(WebViewJavaScriptInterface(webView), "app")
        loadChart()
    }
    /**
     * Used as the base URL, so relative script and style paths in the HTML resolve to files under
     * assets.
     */
    private val mAssetPath: String = "file:///android_asset/"

    class WebViewJavaScriptInterface(val webView: WebView) {
        @JavascriptInterface
        fun callDrawWithData() {
            // Bridge calls arrive off the UI thread. Posting to the WebView moves
            // evaluateJavascript onto the UI thread, after a 200 ms delay.
            webView.postDelayed({
                webView.evaluateJavascript("drawChart();", null)
            }, 200)
        }
    }

    private fun loadChart() {
        var graphValue: String? = null
        try {
            val stream: InputStream =
                resources.assets.open("display_stock_graph.html")
            graphValue = String(readFully(stream), Charsets.UTF_8)
        } catch (e: IOException) {

        }
        // A missing summary or achievement falls back to 0 for each month.
        val img1 = param1?.achievement?.currentMonth ?: 0
        val img2 = param1?.achievement?.previousMonth ?: 0
        val img3 = param1?.achievement?.monthBeforeLast ?: 0
        // Arguments go oldest first (month before last, previous, current), so the template's
        // first placeholder gets the oldest value. If the asset failed to load, the format string
        // is empty and the page is blank.
        var finalValue = String.format(graphValue ?: "", img3, img2, img1)
        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
            mAssetPath, finalValue, "text/html", Charsets.UTF_8.toString(), null
        )
        requireView().findViewById<WebView>(R.id.webView).requestFocusFromTouch()
    }

    @Throws(IOException::class)
    private fun readFully(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var read: Int
        while (input.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }
}
