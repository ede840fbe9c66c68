package com.lorriro.tez.screen.ui.isd.degreed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper

/**
 * Fragment showing the Degreed web page, resuming at the last visited URL
 */
class ISDDegreedFragment : TezFragment(), View.OnClickListener {

    companion object {
        /**
         * Creates a new instance of [ISDDegreedFragment].
         *
         */
        fun newInstance(): ISDDegreedFragment {
            return ISDDegreedFragment()
        }
    }

    private var webviewstate: Bundle? = null

    private var degreedURL = "https://degreed.com/account/login"

    /**
     * Inflates the layout
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.isd_degreed_fragment, container, false)
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The client must be set before loading, otherwise the loading indicator is never shown or
        // hidden for the first page.
        requireView().findViewById<WebView>(R.id.webView).webViewClient = MyWebViewClient()
        requireView().findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        // JavaScript and DOM storage are both turned on before the first loadUrl so the first page
        // gets them.
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        val lastUrl = PrefHelper.getLastUrlDegreed(requireContext())
        // An empty saved value means nothing has been stored yet, so the login page is loaded
        // instead.
        if (lastUrl.equals("")) {
            requireView().findViewById<WebView>(R.id.webView).loadUrl("$degreedURL")
        } else {
            // The assertion throws if the helper returns null, because only the empty string is
            // routed to the login page.
            requireView().findViewById<WebView>(R.id.webView).loadUrl(lastUrl!!)
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        // Saves the page the user is on so the next onViewCreated resumes there; nothing is
        // saved if the WebView has not loaded any URL yet.
        requireView().findViewById<WebView>(R.id.webView).url?.let { PrefHelper.setLastUrlDegreed(requireContext(), it) }
    }

    /**
     * WebViewClient that shows the loading indicator while a page loads
     */
    inner class MyWebViewClient : WebViewClient() {
        /**
         * Fires for every navigation inside the page, so the loading indicator follows each
         * redirect and link.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoading()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            hideLoading()
        }
    }

    /**
     * Click Listener
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            else -> {
            }
        }
    }
}
