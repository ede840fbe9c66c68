/*
 * Shows an achievement chart in a WebView. onCreate reads the UserSummary that newInstance stores
 * in the arguments. Once the view exists, populateData configures the WebView, then loadChart
 * reads an HTML template from the assets, fills in this month's and last month's achievement
 * amounts and loads the page.
 */
package com.lorriro.tez.screen.ui.general.screenslide

import android.annotation.SuppressLint
import android.os.Bundle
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

class AchievementAnalysis : TezFragment() {
    private var param1: UserSummary? = null
    /**
     * Base URL given to loadDataWithBaseURL, so relative references in the loaded page resolve
     * against the app's asset folder.
     */
    private val mAssetPath = "file:///android_asset/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if arguments exist without this key; newInstance always stores it.
            param1 = it.getParcelable(ARG_PARAM1)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_achivement_analysis, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateData()
    }

    @SuppressLint("SetTextI18n", "SetJavaScriptEnabled")
    private fun populateData() {
        val webSettings = requireView().findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = false
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorTransparent))
        loadChart()
    }

    private fun loadChart() {
        var html_content: String? = null
        try {
            // If the asset cannot be read, the format below runs on an empty string and the
            // WebView shows a blank page.
            html_content = String(readFully(resources.assets.open("graph_achievement_analysis.html")), Charsets.UTF_8)
        } catch (ex: IOException) {
            //ignore
        }
        // Amounts are truncated to whole numbers, e.g. 1234.9 becomes 1234; a missing summary,
        // achievement or amount gives 0.
        val achieveAmount = param1?.achievement?.achieveAmount?.toDouble()?.toLong() ?: 0L
        val lastMonthAchieveAmount = param1?.achievement?.lastMonthAchieveAmount?.toDouble()?.toLong() ?: 0L
        // The template must hold two format specifiers that accept a Long, filled in this order;
        // any literal percent sign in it must be written as %% or String.format throws.
        val htmlData = String.format(html_content ?: "", achieveAmount, lastMonthAchieveAmount)
        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL(mAssetPath, htmlData, "text/html", "UTF-8", null)
        requireView().findViewById<WebView>(R.id.webView).requestFocusFromTouch()
    }

    private fun readFully(input: InputStream): ByteArray {
        val baos = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length = 0
        // Copies 1024-byte chunks into the buffer stream until read returns -1 at the end of the
        // stream.
        while (input.read(buffer).also { length = it } != -1) {
            baos.write(buffer, 0, length)
        }
        return baos.toByteArray()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param userSummary Summary shown in the chart.
         * @return A new instance of fragment AchievementAnalysis.
         */
        fun newInstance(userSummary: UserSummary) =
            AchievementAnalysis().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, userSummary)
                }
            }
    }
}
