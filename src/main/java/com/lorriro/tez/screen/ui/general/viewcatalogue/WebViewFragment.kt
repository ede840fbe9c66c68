/*
 * Shows the URL passed as argument "intent_extra_key_1" in a WebView and reports load progress and
 * failures through the base fragment's look-up calls. newInstance stores the URL, onCreateView
 * inflates the layout, and onViewCreated wires the retry button, configures the WebView with
 * mWebViewClient and starts the first load. The client brackets each navigation with startLookUp
 * and lookUpCompleted. It uses mIsRedirected to skip completion for pages that were left for
 * another URL, and mErrorStatus so the failure message appears at most once. Back presses step
 * through the WebView history unless an error was flagged.
 */
package com.lorriro.tez.screen.ui.general.viewcatalogue

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProviders
import com.lorriro.tez.R
import com.lorriro.tez.helpers.OnBackPressed
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezButton

class WebViewFragment : TezFragment(), OnBackPressed {

    // this is used as flag to verify error scenarios
    private var mErrorStatus: Boolean = false
    /**
     * Set when the WebView hands a navigation to shouldOverrideUrlLoading and cleared at each
     * onPageStarted, so onPageFinished can tell whether the page it finishes was left for another
     * URL.
     */
    private var mIsRedirected: Boolean = false

    private val mWebViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            mIsRedirected = false
            super.onPageStarted(view, url, favicon)
        }

        // Both overloads act alike: returning the super value lets the WebView load the new URL
        // itself, and the flag stays true until that load's onPageStarted clears it. E.g. a
        // redirect from A to B: A starts (false), the override runs (true), B starts (false), then
        // B finishes and lookUpCompleted runs once.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            startLookUp()
            mIsRedirected = true
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            startLookUp()
            mIsRedirected = true
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            if (!mIsRedirected) {
                lookUpCompleted()
            }
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, rerr: WebResourceError) {
            super.onReceivedError(view, request, rerr)

            // Only failures of the main document count; sub-resource errors and error code -15 are
            // ignored, and once mErrorStatus is set, later errors show nothing.
            if (request.isForMainFrame && rerr.errorCode != -15) {
                if (!mErrorStatus) {
                    showLookUpMessage("Failed to load URL", false)
                    mErrorStatus = true
                }
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)

            // A status of 400 or above on the URL from the arguments (compared ignoring case)
            // shows the message once and returns. Every other case, such as a 404 on an image or a
            // repeat error, falls through to lookUpCompleted.
            if (errorResponse.statusCode >= 400) {
                if (request.url.toString().equals(getExtraData("intent_extra_key_1").toString(), true)) {
                    if (!mErrorStatus) {
                        showLookUpMessage("Failed to load URL", false)
                        mErrorStatus = true
                        return
                    }
                }
            }
            lookUpCompleted()
        }
    }

    private lateinit var viewModelWeb: WebViewViewModel

    companion object {

        @JvmStatic
        fun newInstance(url: String?): WebViewFragment {
            return WebViewFragment().apply {
                arguments = Bundle().apply { putString("intent_extra_key_1", url) }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.view_catalogue_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUpWebView must run before loadUrl so the first load already uses JavaScript, the
        // viewport settings and mWebViewClient.
        registerListeners()
        setUpWebView()
        loadUrl()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModelWeb = ViewModelProviders.of(this).get(WebViewViewModel::class.java)
    }

    private fun registerListeners() {
        // The button reloads the same argument URL through loadUrl.
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadUrl()
            }
        })
    }

    private fun setUpWebView() {
        requireView().findViewById<WebView>(R.id.webView).apply {
            this.settings.javaScriptEnabled = true
            this.settings.loadWithOverviewMode = true
            this.settings.useWideViewPort = true
            this.settings.builtInZoomControls = true
            this.webViewClient = mWebViewClient
        }
    }

    private fun loadUrl() {
        requireView().findViewById<WebView>(R.id.webView).apply {
            this.loadUrl(getExtraData("intent_extra_key_1").toString())
        }
    }

    override fun onBackPressed(): Boolean {
        val mWebView = requireView().findViewById<WebView>(R.id.webView)
        // Returns false after stepping back one entry in the WebView history; returns true without
        // navigating when there is no history or mErrorStatus is set.
        if (mWebView.canGoBack()) {
            if (!mErrorStatus) {
                mWebView.goBack()
                return false
            }
        }
        return true
    }
}
