/*
 * A product-ordering screen where the user picks a product group, optionally picks a division
 * inside it, searches SKUs, sets quantities and submits the selection. onCreate reads the
 * arguments and obtains the view model. onViewCreated attaches two adapters, requests the groups
 * and registers listeners and observers. Each observer fills an adapter when its LiveData emits.
 * Search typing is debounced on a main-thread handler, and submit turns the adapters' state into
 * header and item rows for the hosting context's ActionCallback. The shared field
 * selectedProductGroup chooses between a division-scoped query and a search across all products.
 */
package com.lorriro.tez.screen.ui.general.prospectneworder

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ProductCategoryAdapter
import com.lorriro.tez.adapter.ProductSubCategoryAdapter
import com.lorriro.tez.adapter.getProducts
import com.lorriro.tez.adapter.getSelectedProduct
import com.lorriro.tez.adapter.setSelectedProducts
import com.lorriro.tez.adapter.updateDataSet
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.neworder.NewOrderViewModel
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView

/**
 * Meant to be built through newInstance. A submitted selection reaches nothing unless the hosting
 * context implements ActionCallback.
 */
class ProspectNewOrderFragment : TezFragment(), View.OnClickListener {

    private lateinit var productCategoryAdapter: ProductCategoryAdapter
    private lateinit var productSubCategoryAdapter: ProductSubCategoryAdapter
    private lateinit var viewModel: NewOrderViewModel
    /**
     * Read from the "intent_extra_key_1" argument and handed back unchanged as the first argument
     * of onActionPerformed.
     */
    private lateinit var mActionActive: String
    /**
     * When true, submit goes ahead even when no product has a quantity selected.
     */
    private var mProceedWithNoProduct: Boolean = false

    /**
     * The search that is waiting to run, kept so the next keystroke or onDestroyView can cancel
     * it.
     */
    var workRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the delayed search runs on the UI thread and may touch views.
     */
    var handler = Handler(Looper.getMainLooper())

    /**
     * -1 means no division is chosen, and getProducts then searches all products. It is reset to
     * -1 whenever a category row is selected.
     */
    var selectedProductGroup: Int = -1

    /**
     * Selections passed in through arguments. They stay an empty list when the "product_list" key
     * is absent.
     */
    private var mSelectedProductList: List<ProductSubCategory> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mActionActive = it.getString("intent_extra_key_1", null)
            mProceedWithNoProduct = it.getBoolean("proceedWithNoProduct", false)
            if (it.containsKey("product_list"))
                mSelectedProductList = it.getParcelableArrayList("product_list")!!
        }

        // Scoped to this fragment, so it survives configuration changes but is not shared with the
        // activity.
        viewModel = ViewModelProviders.of(this).get(NewOrderViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.new_order_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        productCategoryAdapter = ProductCategoryAdapter(context!!, arrayListOf())
        requireView().findViewById<RecyclerView>(R.id.productCategory).adapter =
            productCategoryAdapter
        productSubCategoryAdapter = ProductSubCategoryAdapter(context!!, arrayListOf())
        requireView().findViewById<RecyclerView>(R.id.productSubCategory).adapter =
            productSubCategoryAdapter
        // Seeded before any product data arrives, so getProductItems can carry these quantities
        // into later results.
        productSubCategoryAdapter.setSelectedProducts(mSelectedProductList)
        // Hidden at first; it is shown only while a product query is in flight, and every product
        // observer hides it again.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()

        fetchRemoteData()
        registerListeners()
        registerObservables()
    }

    private fun fetchRemoteData() {
        startLookUp()
        viewModel.getProductsGroup()
    }

    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<TezTextInputEditText>(R.id.materialGroup)
            .setOnClickListener(this)
        productCategoryAdapter.setOnItemSelectListener(object :
            ProductCategoryAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: ProductGroupItem) {
                // Switching category drops the old group's rows, division and search text, so
                // results from another group never stay on screen.
                productSubCategoryAdapter.clear()
                selectedProductGroup = -1
                requireView().findViewById<TezTextInputEditText>(R.id.materialGroup).text?.clear()
                requireView().findViewById<TezEditText>(R.id.searchSkus).text?.clear()
                requireView().findViewById<TezTextView>(R.id.searchStatus)
                    .text = getString(R.string.label_select_group)
            }
        })

        // debounce the search: only query once typing has paused
        requireView().findViewById<TezEditText>(R.id.searchSkus).afterTextChanged {
            // Each keystroke cancels the pending search and restarts the 500 ms timer. Typing
            // "abc" quickly therefore sends one query, for "abc".
            if (workRunnable != null) handler.removeCallbacks(workRunnable!!)
            workRunnable = Runnable {
                // Reads selectedProductGroup when the timer fires, not when the text changed.
                getProducts(selectedProductGroup)
            }
            handler.postDelayed(workRunnable!!, 500)
        }
    }

    private fun registerObservables() {
        viewModel.productCategoryResponse.observe(this, Observer {
            // A non-empty group list ends the lookup and fills the categories. If the first group
            // has divisions, its group name is shown in the division field.
            if (it.isNotEmpty()) {
                lookUpCompleted()
                productCategoryAdapter.updateDataSet(it)
                if (it[0].productDivision?.isNotEmpty()!!)
                    requireView()
                        .findViewById<TezTextInputEditText>(R.id.materialGroup)
                        .setText(it[0].groupName)
            } else
                showLookUpMessage(getString(R.string.label_no_items), false)
        })
        viewModel.productCategoryError.observe(this, Observer {
            showLookUpMessage(it.message, true)
        })

        // Results of a division-scoped query. getProductItems stamps them with the selected
        // category and restores any quantities already chosen.
        viewModel.productResponse.observe(this, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            productSubCategoryAdapter.updateDataSet(getProductItems(it))
            if (it.isNotEmpty())
                requireView().findViewById<TezTextView>(R.id.searchStatus).text = null
            else
                requireView().findViewById<TezTextView>(R.id.searchStatus).text =
                    getString(R.string.label_no_items)
        })
        viewModel.productError.observe(this, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            requireView().findViewById<TezTextView>(R.id.searchStatus).text = it.message
        })
        // Results of the all-products search. The category of the first result is highlighted; an
        // empty result passes null to setSelected.
        viewModel.prodSearchData.observe(this, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            val searchGroupId = it.firstOrNull()?.groupId
            productSubCategoryAdapter.updateDataSet(it)
            productCategoryAdapter.setSelected(searchGroupId)
            if (it.isNotEmpty())
                requireView().findViewById<TezTextView>(R.id.searchStatus).text = null
            else
                requireView().findViewById<TezTextView>(R.id.searchStatus).text =
                    getString(R.string.label_no_items)
        })
        viewModel.prodSearchDataError.observe(this, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            requireView().findViewById<TezTextView>(R.id.searchStatus).text = it.message
        })
    }

    /**
     * Routes the three handled view ids. Any other id is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.materialGroup -> {
                showDivisionPicker()
            }
            R.id.actionSubmit -> {
                val productList = getSelectedProductItems()
                // An empty selection is refused unless proceeding without products was allowed.
                // Otherwise the host info icon is marked and the rows are passed on.
                if (productList.isEmpty() && !mProceedWithNoProduct)
                    activity?.toast("Please select products")
                else {
                    controlLayoutVisibility(true)
                    (context as? ActionCallback)?.onActionPerformed(
                        mActionActive,
                        productList
                    )
                }
            }

            // Starts the group lookup again from the beginning.
            R.id.retry -> fetchRemoteData()

        }
    }

    // flatten out the items
    private fun getSelectedProductItems(): List<ProductCategoryData> {
        // Builds one header row (type 1) per category that has selections, followed by its item
        // rows (type 2). Say category A has a1 with quantity 2 and a2 with quantity 3, and B has
        // none. The result is [A with quantity 5, a1, a2], and B is left out. Rows follow the
        // category adapter's order.
        val list = arrayListOf<ProductCategoryData>()
        productCategoryAdapter.getProducts()?.forEach {
            val getSubCategoryListForSpecificCat = arrayListOf<ProductSubCategory>()
            productSubCategoryAdapter.getSelectedProducts().forEach { selProds ->
                if (selProds.groupId == it.groupId)
                    getSubCategoryListForSpecificCat.add(selProds)
            }

            if (getSubCategoryListForSpecificCat.isNotEmpty()) {
                // This writes the total into the category object held by the adapter. It expects
                // every selected item here to carry a non-null quantity.
                it.quantity = getSubCategoryListForSpecificCat.sumBy { item -> item.quantity!! }
                list.add(ProductCategoryData(1, it, null))
                getSubCategoryListForSpecificCat.forEach { selProds ->
                    list.add(ProductCategoryData(2, null, selProds))
                }
            }

        }
        return list
    }

    override fun onDestroyView() {
        // Cancels any pending search, because its runnable calls requireView, which would fail
        // once the view is gone.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    /**
     * Rebuilds each incoming product with the groupId and groupName of the currently selected
     * category. Each product gets the quantity of the already-selected product with the same
     * productId, or 0. For example, if product 7 is selected with quantity 4, incoming ids 7 and 8
     * get 4 and 0.
     */
    private fun getProductItems(wrapper: List<ProductSubCategory>): List<ProductSubCategory> {
        val selCat = productCategoryAdapter.getSelectedProduct()
        var subCategoryCount: Int?
        val list = arrayListOf<ProductSubCategory>()
        // Computed once, so the per-item lookup is skipped entirely when nothing is selected.
        val selectedSubProd = productSubCategoryAdapter.getSelectedProducts().isNotEmpty()
        wrapper.forEach {
            // Reset for each item so one product's quantity never leaks into the next.
            subCategoryCount = 0
            if (selectedSubProd) {
                val filterSubCount =
                    productSubCategoryAdapter.getSelectedProducts()
                        .firstOrNull { selSub -> selSub.productId == it.productId }
                if (filterSubCount != null)
                    subCategoryCount = filterSubCount.quantity
            }
            val obj = ProductSubCategory(
                selCat?.groupId,
                it.productId,
                it.subCategoryName,
                it.subCategoryCode,
                subCategoryCount,
                it.price,
                selCat?.groupName
            )
            list.add(obj)
        }
        return list
    }

    private fun showDivisionPicker() {

        val selCat = productCategoryAdapter.getSelectedProduct()
        val divisionList = selCat?.productDivision
        // Covers both no selected category and a category without divisions.
        if (divisionList.isNullOrEmpty()) {
            activity?.toast("Currently no products available for the selected group")
        } else {
            // Names stay at the same indexes as divisionList, so the dialog's clicked index i maps
            // straight back to its division.
            val divisionArr = Array(divisionList.size) { i -> divisionList[i]?.divisionName }
            AlertDialog.Builder(context!!).setItems(divisionArr) { dialogInterface, i ->

                requireView().findViewById<TezTextInputEditText>(R.id.materialGroup)
                    .setText(divisionList[i]?.divisionName)
                // Picking a division sets the group and loads it at once, using the current search
                // text.
                selectedProductGroup = divisionList[i]?.divisionId!!
                getProducts(selectedProductGroup)
            }.show()
        }

    }

    /**
     * Called by the debounce timer and the division picker. Any group other than -1 queries that
     * group; -1 searches everything. Both paths show the spinner, and the matching observer hides
     * it.
     */
    fun getProducts(groupId: Int) {
        if (groupId != -1) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).show()
            viewModel.getProducts(
                groupId,
                requireView().findViewById<TezEditText>(R.id.searchSkus).text.toString()
            )
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).show()
            viewModel.searchAllProducts(
                requireView().findViewById<TezEditText>(R.id.searchSkus).text.toString()
            )
        }
    }

    /**
     * Changes an icon that lives in the host activity's layout, not in this fragment's view. True
     * gives the round amber style; false gives the dashed outline.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        activity!!.run {
            val infoBar: ImageView = findViewById(R.id.iconCustomerInfo)
            if (isForward) {
                infoBar.setBackgroundResource(R.drawable.bg_round)
                Util.setBackgroundTint(context!!, infoBar, R.color.colorAmber400)
            } else {
                infoBar.setBackgroundResource(R.drawable.shape_round_dashed_line_filled)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            url: String?,
            productList: ArrayList<ProductSubCategory>? = null,
            proceedWithNoProduct: Boolean
        ) =
            ProspectNewOrderFragment().apply {
                arguments = Bundle().apply {
                    putString("intent_extra_key_1", url)
                    putBoolean("proceedWithNoProduct", proceedWithNoProduct)
                    productList?.let { putParcelableArrayList("product_list", it) }
                }
            }
    }
}
