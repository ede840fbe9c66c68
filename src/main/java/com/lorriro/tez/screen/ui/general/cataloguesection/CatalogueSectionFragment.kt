/*
 * Shows one catalogue section as a searchable list of items for the type code passed in its
 * arguments. onCreate reads the type, then onViewCreated builds the adapter with it, sets the
 * title, starts a fetch, attaches listeners and observes view model results. Those results either
 * fill the adapter or show a message. Clearing the search box or pressing the look-up button
 * fetches again, while typing filters the adapter. Tapping an item shares it, downloads it, or
 * runs a type-specific action chosen by proceedAction.
 */
package com.lorriro.tez.screen.ui.general.cataloguesection

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.CatalogueSectionAdapter
import com.lorriro.tez.model.CatalogueItem
import com.lorriro.tez.screen.activity.general.WebViewActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.AlertUtil
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import kotlin.jvm.JvmStatic

class CatalogueSectionFragment : TezFragment() {

    private lateinit var viewModel: CatalogueSectionViewModel
    private lateinit var catalogueSectionAdapter: CatalogueSectionAdapter
    /**
     * Type code, one of the TYPE_ constants, given to both the adapter and the view model. It is
     * set in onCreate, so it must be read only after that.
     */
    private lateinit var mAdapterType: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Reads the same key that newInstance writes the type under.
            mAdapterType = it.getString("intent_extra_key_1", null)
        }

        // Scoped to this page fragment, so each pager page keeps its own view model and data.
        viewModel = ViewModelProviders.of(this).get(CatalogueSectionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.catalougue_section_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context: Context = requireContext()
        // Both lists start empty; the items arrive later through updateDataSet in the observer.
        val catalogues = mutableListOf<CatalogueItem>()
        val tempProducts = mutableListOf<CatalogueItem>()
        catalogueSectionAdapter = CatalogueSectionAdapter(context, catalogues, mAdapterType, tempProducts)
        val catalogueList: RecyclerView = requireView().findViewById(R.id.distributorList)
        catalogueList.adapter = catalogueSectionAdapter

        setupTitle()
        fetchRemoteData()
        registerListeners()
        registerObservables()
    }

    private fun setupTitle() {
        // The fallback title is used when the key is absent or holds null. For example,
        // newInstance(TYPE_PDF, null) shows the cat_and_brochures text.
        requireView().findViewById<TextView>(R.id.catalogueTitle).text = arguments?.getString("intent_extra_key_2", getString(R.string.cat_and_brochures))
    }

    private fun fetchRemoteData() {
        // A look-up is begun before each request; the observers end it with either lookUpCompleted
        // or showLookUpMessage.
        startLookUp()
        viewModel.getCatalogues(mAdapterType)
    }

    private fun registerListeners() {
        requireView().findViewById<SearchView>(R.id.searchView).queryHint = getString(R.string.label_searchView)
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query reloads the full list from the view model instead of undoing the
                // filter locally.
                if (newText.isEmpty()) {
                    fetchRemoteData()
                } else {
                    val filter = catalogueSectionAdapter.filter!!
                    filter.filter(newText)
                    catalogueSectionAdapter.notifyDataSetChanged()
                }
                // Returning false leaves the SearchView's default handling in place.
                return false
            }
        })
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener {
            fetchRemoteData()
        }
        catalogueSectionAdapter.setItemSelectListener(object : CatalogueSectionAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: CatalogueItem, action: String) {
                // Only the two action strings are handled here; any other action opens the item
                // through proceedAction.
                when (action) {
                    "ACTION_SHARE" -> Util.shareCatalogueIntent(requireActivity(), itemSelected.docFile!!, itemSelected.docUrl!!)
                    "ACTION_DOWNLOAD" -> if (Util.isYoutubeVideoUri(itemSelected.docUrl)) {
                        // YouTube links cannot be saved as files, so only a toast is shown.
                        activity?.also { it.toast(getString(R.string.error_youtube_video_download)) }
                    } else {
                        // The toast text ends with the name of the standard Downloads directory.
                        activity?.also { it.toast(getString(R.string.label_download_progress) + Environment.DIRECTORY_DOWNLOADS) }
                        viewModel.downloadFile(requireActivity(), itemSelected.docFile!!, itemSelected.docUrl!!)
                    }
                    else -> proceedAction(itemSelected)
                }
            }
        })
    }

    private fun proceedAction(itemSelected: CatalogueItem) {
        // The type is read again from the arguments under the same key. A type not listed below
        // does nothing, and a VIP item whose file_type is neither "file" nor "video" also does
        // nothing.
        when (getExtraData("intent_extra_key_1")) {
            TYPE_PDF -> {
                WebViewActivity.start(requireActivity(), getExtras(itemSelected))
            }
            TYPE_YOUTUBE -> {
                Util.playVideo(requireContext(), itemSelected.docUrl)
            }
            TYPE_SCHEMES -> {
                Util.launchUrl(requireContext(), itemSelected.docUrl)
            }
            TYPE_VIP -> {
                when (itemSelected.file_type) {
                    FILE -> {
                        WebViewActivity.start(requireActivity(), getExtras(itemSelected))
                    }
                    VIDEO -> {
                        Util.playVideo(requireContext(), itemSelected.docUrl)
                    }
                }
            }
            TYPE_MESSAGES -> {
                // Shows the item's messages text under its docTitle, with a single OK button whose
                // handler adds no work.
                AlertUtil(requireContext()).showAlert(itemSelected.messages, object : AlertUtil.PositiveButton(getString(R.string.common_ok)) {
                    override fun onClick(dialog: DialogInterface, which: Int) {

                    }
                }, null, true, itemSelected.docTitle)
            }
        }
    }

    /**
     * Builds extras for WebViewActivity: key 1 carries the file name, and key 2 carries the viewer
     * URL with docUrl appended after url=.
     */
    private fun getExtras(itemSelected: CatalogueItem): Bundle {
        val bundle = Bundle()
        bundle.putString("intent_extra_key_1", itemSelected.docFile)
        // The document is shown through the Google Drive viewer
        bundle.putString("intent_extra_key_2", "http://drive.google.com/viewerng/viewer?embedded=true&url=${itemSelected.docUrl}")
        return bundle
    }

    private fun registerObservables() {

        // Observer is bound to viewLifecycleOwner, as a pager page's view is made again.
        viewModel.catalogueResponse.observe(viewLifecycleOwner, Observer<List<CatalogueItem>> { hsbData ->
            when (hsbData.isNotEmpty()) {
                true -> {
                    lookUpCompleted()
                    catalogueSectionAdapter.updateDataSet(hsbData)
                }
                else -> showLookUpMessage(getString(R.string.label_no_items), false)
            }
        })


        viewModel.catalogueError.observe(viewLifecycleOwner, Observer<com.lorriro.tez.data.response.Error> { error ->
            showLookUpMessage(error.message, true)
        })
    }

    companion object {

        /**
         * These string codes are sent to the view model and compared in proceedAction, so each one
         * must stay unique.
         */
        const val TYPE_PDF = "1"
        const val TYPE_YOUTUBE = "2"
        const val TYPE_SCHEMES = "5"
        const val TYPE_VIP = "6"
        const val TYPE_MESSAGES = "4"
        /**
         * These match CatalogueItem.file_type values and are only checked for VIP items.
         */
        const val VIDEO = "video"
        const val FILE = "file"


        @JvmStatic
        fun newInstance(type: String?, pageTitle: String?): CatalogueSectionFragment {
            return CatalogueSectionFragment().apply {
                arguments = Bundle().apply {
                    putString("intent_extra_key_1", type)
                    putString("intent_extra_key_2", pageTitle)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is given this fragment when the fragment, not just its view, is
        // destroyed.
        viewModel.onDestroy(this)
    }
}
