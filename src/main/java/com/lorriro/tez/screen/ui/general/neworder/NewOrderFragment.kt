/*
 * Lets the user build an order by loading product groups into a category list, picking a division
 * of the selected group, searching products by text and submitting the chosen items. onCreate
 * reads the arguments and gets the view model. onViewCreated must create both adapters before
 * registerListeners and registerObservables run, because those use the lateinit adapters. Results
 * come back through view-model observers, which merge earlier chosen quantities into each product
 * list before display. selectedProductGroup is shared by the picker, the debounced search and
 * getProducts, and decides whether a search is limited to one division or covers all products.
 */
package com.lorriro.tez.screen.ui.general.neworder

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ProductCategoryAdapter
import com.lorriro.tez.adapter.ProductSubCategoryAdapter
import com.lorriro.tez.adapter.selectedProducts
import com.lorriro.tez.adapter.updateDataSet
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView

/**
 * Acts as the click listener for the submit button and the group field, so every click is routed
 * through the single onClick below.
 */
class NewOrderFragment : TezFragment(), View.OnClickListener {

    private lateinit var productCategoryAdapter: ProductCategoryAdapter
    private lateinit var productSubCategoryAdapter: ProductSubCategoryAdapter
    private lateinit var viewModel: NewOrderViewModel
    /**
     * Starts empty and is replaced by the list passed in the arguments, so quantities picked in an
     * earlier visit can be matched again by productId.
     */
    private var mSelectedProductList: ArrayList<ProductSubCategory> = arrayListOf()
    /**
     * Holds the pending debounced search so the next keystroke, or onDestroyView, can cancel it
     * before it runs.
     */
    var workRunnable: Runnable? = null
    var handler = Handler(Looper.getMainLooper())
    /**
     * -1 means no division is chosen; getProducts then searches all products instead of one
     * division.
     */
    var selectedProductGroup: Int = -1
    /**
     * Set only in onCreate from the "action_source" argument and passed back on submit, so the
     * fragment needs arguments to reach submit without an uninitialized-property error.
     */
    private lateinit var mActionActive: String

    companion object {
        private const val ARGUMENT_STOCKLIST = "product_list"

        @JvmStatic
        fun newInstance(bundle: Bundle) = NewOrderFragment().apply { arguments = bundle }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { arguments ->
            mActionActive = arguments.getString("action_source", null)
            if (arguments.containsKey(ARGUMENT_STOCKLIST)) {
                // The !! throws if the key is present but holds null.
                mSelectedProductList =
                    arguments.getParcelableArrayList<ProductSubCategory>(ARGUMENT_STOCKLIST)!!
            }
        }
        // The view model is scoped to this fragment, so it outlives configuration changes.
        viewModel = ViewModelProviders.of(this).get(NewOrderViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.new_order_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both adapters start empty and are filled later by the observers.
        productCategoryAdapter = ProductCategoryAdapter(requireContext(), ArrayList())
        view.findViewById<RecyclerView>(R.id.productCategory).adapter = productCategoryAdapter
        productSubCategoryAdapter = ProductSubCategoryAdapter(requireContext(), ArrayList())
        view.findViewById<RecyclerView>(R.id.productSubCategory).adapter = productSubCategoryAdapter
        // Hands the preselected products to the sub-category adapter, where updateProductQuantity
        // and getSelectedProductItems look them up.
        productSubCategoryAdapter.selectedProducts = mSelectedProductList
        // The progress bar stays hidden until a product search starts; only getProducts shows it.
        view.findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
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
            // Switching category drops the previous results, the picked division and its text and
            // the search text, so stale products from another group are not shown.
            override fun onItemSelection(itemSelected: ProductGroupItem) {
                productSubCategoryAdapter.clear()
                selectedProductGroup = -1
                requireView().findViewById<TezTextInputEditText>(R.id.materialGroup).text?.clear()
                requireView().findViewById<TezEditText>(R.id.searchSkus).text?.clear()
                requireView().findViewById<TezTextView>(R.id.searchStatus)
                    .setText(getString(R.string.label_select_group))
            }
        })

        // Debounce search input before querying products
        requireView().findViewById<TezEditText>(R.id.searchSkus)
            .afterTextChanged { afterTextChanged ->
                if (workRunnable != null) {
                    // Dropping the queued search means only the last change inside the 500 ms
                    // window triggers a query.
                    handler.removeCallbacks(workRunnable!!)
                }
                workRunnable = Runnable {
                    // selectedProductGroup and the search text are read when the runnable runs,
                    // not at the time of the keystroke.
                    getProducts(selectedProductGroup)
                }
                // For example, typing "ab" and then "abc" 200 ms later sends one query, for "abc",
                // 500 ms after the last key.
                handler.postDelayed(workRunnable!!, 500)
            }
    }

    private fun registerObservables() {
        viewModel.productCategoryResponse.observe(this, Observer {
            // An empty group list leaves the lookup showing the no-items message; only a non-empty
            // list ends the lookup and fills the category adapter.
            if (it.isNotEmpty()) {
                lookUpCompleted()
                productCategoryAdapter.updateDataSet(it)
                // A null productDivision counts as empty; only a non-empty
                // division list pre-fills the group field with that group's name.
                if (it[0].productDivision?.isNotEmpty() == true) requireView().findViewById<TezTextInputEditText>(
                    R.id.materialGroup
                ).setText(it[0].groupName)
            } else {
                showLookUpMessage(getString(R.string.label_no_items), false)
            }
        })
        viewModel.productCategoryError
            .observe(this, Observer { showLookUpMessage(it.message, true) })
        viewModel.productResponse.observe(this, Observer {
            // The observers hide the progress bar that getProducts showed, on both success and
            // error.
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            // Quantities the user already chose are copied into the fresh results before they are
            // shown.
            productSubCategoryAdapter.updateDataSet(updateProductQuantity(it))
            if (it.isNotEmpty()) {
                requireView().findViewById<TezTextView>(R.id.searchStatus).text = null
            } else {
                requireView().findViewById<TezTextView>(R.id.searchStatus)
                    .setText(getString(R.string.label_no_items))
            }
        })
        viewModel.productError.observe(this, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            requireView().findViewById<TezTextView>(R.id.searchStatus).text = it.message
        })
        // Results of the all-products search, used when no division is chosen.
        viewModel.prodSearchData.observe(this, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            val updateProductQuantityDataSet = updateProductQuantity(it)
            productSubCategoryAdapter.updateDataSet(updateProductQuantityDataSet)
            if (updateProductQuantityDataSet.isNotEmpty()) {
                // The first result decides which category is highlighted; for example, a first
                // result with groupId 7 selects group 7 in the category list.
                val groupId = updateProductQuantityDataSet[0].groupId
                productCategoryAdapter.setSelected(groupId)
            }
            if (it.isNotEmpty()) {
                requireView().findViewById<TezTextView>(R.id.searchStatus).text = null
            } else {
                requireView().findViewById<TezTextView>(R.id.searchStatus)
                    .setText(getString(R.string.label_no_items))
            }
        })
        viewModel.prodSearchDataError.observe(this, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).hide()
            requireView().findViewById<TezTextView>(R.id.searchStatus).text = it.message
        })
    }

    /**
     * Mutates the given items in place and returns the same list: each product whose productId
     * matches a selected product takes that selected product's quantity. For example, a selected
     * product id 12 with quantity 4 sets quantity 4 on result id 12. Products without a match keep
     * their own quantity.
     */
    private fun updateProductQuantity(it: List<ProductSubCategory>): List<ProductSubCategory> {
        if (productSubCategoryAdapter.selectedProducts.isNotEmpty()) {
            for (product: ProductSubCategory? in it) {
                val find = productSubCategoryAdapter.selectedProducts.find {
                    it.productId == product?.productId
                }
                if (find != null) {
                    if (product != null) {
                        product.quantity = find.quantity
                    }
                }
            }
        }
        return it
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Retry repeats the group lookup from the start.
            R.id.actionRetry -> {
                fetchRemoteData()
            }
            R.id.actionSubmit -> {
                val selectedProductItems = getSelectedProductItems()
                // Submit only reports to the context if that context implements ActionCallback;
                // with nothing selected it only shows a toast.
                if (selectedProductItems.isNotEmpty()) {
                    (context as? ActionCallback)?.onActionPerformed(
                        mActionActive,
                        selectedProductItems
                    )
                } else {
                    activity?.toast("Please select products")

                }
            }

            R.id.materialGroup -> showDivisionPicker()
        }
    }

    /**
     * Flattens the selection into rows: for each loaded group that has selected products, a type-1
     * header row carrying the group, followed by one type-2 row per selected product. Rows follow
     * the category adapter's order, so selected products whose group is not in that list are left
     * out.
     */
    private fun getSelectedProductItems(): ArrayList<ProductCategoryData> {
        val productList: ArrayList<ProductCategoryData> = arrayListOf()
        var availableQty: Int
        productCategoryAdapter.products?.forEach { group ->
            val selectedGroupProductFilter =
                productSubCategoryAdapter.selectedProducts.filter { product ->
                    product.groupId == group.groupId
                }
            if (selectedGroupProductFilter.isNotEmpty()) {
                var qty: Int = 0
                selectedGroupProductFilter.forEach { product ->
                    availableQty = product?.run {
                        val warehouse = if(warehouse_item.isNullOrEmpty()) 0 else Integer.parseInt(
                            warehouse_item
                        )
                        val replacement = if(replacement_item.isNullOrEmpty() ) 0 else Integer.parseInt(
                            replacement_item
                        )
                        warehouse.plus(replacement).plus(quantity ?: 0)
                    } ?: 0
                    qty += availableQty
                }
                // The sum is written onto the adapter's own group object, which is then placed in
                // the header row.
                group.quantity = qty
                if(PrefHelper.getUser(requireActivity())?.role == 3) {
                    productList.add(ProductCategoryData(1, group, null))
                } else {
                    productList.add(ProductCategoryData(1, group, null))
                }
                selectedGroupProductFilter.forEach { product ->
                    if(PrefHelper.getUser(requireActivity())?.role == 3) {
                        productList.add(ProductCategoryData(2, null, product))
                    } else {
                        productList.add(ProductCategoryData(2, null, product))
                    }
                }
            }
        }

        return productList
    }

    override fun onDestroyView() {
        // Cancels the queued search, because its runnable calls requireView, which throws once the
        // view is gone.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    private fun showDivisionPicker() {
        // Divisions come from the category currently selected in the category adapter.
        val division = productCategoryAdapter.selectedProduct?.productDivision
        if (division?.isNotEmpty() == true) {
            // The array is sized to the division list, and each slot is replaced by that
            // division's name, which may be null.
            val list = Array<CharSequence?>(division.size) { "" }
            division.forEachIndexed { index, productDivisionItem ->
                list[index] = productDivisionItem?.divisionName
            }
            val builder = AlertDialog.Builder(requireContext())
            builder.setItems(
                list
            ) { dialog, which ->
                requireView().findViewById<TezTextInputEditText>(R.id.materialGroup)
                    .setText(division[which]?.divisionName)
                // This stays -1 until a division is picked; later searches are then limited to
                // that division until another category is selected.
                selectedProductGroup = division[which]?.divisionId!!
                // Picking a division searches at once, without the debounce delay.
                getProducts(selectedProductGroup)
            }
            builder.show()
        } else {
            activity?.toast("Currently no products available for the selected group")
        }
    }


    /**
     * Sends the current search text to the view model. A real division id limits the query to that
     * division, while -1 searches all products. Either way the progress bar is shown here and
     * later hidden by the matching observer.
     */
    internal fun getProducts(groupId: Int) {
        if (groupId != -1) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).show()
            viewModel.getProducts(groupId, requireView().findViewById<TezEditText>(R.id.searchSkus).text.toString())
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).show()
            viewModel.searchAllProducts(requireView().findViewById<TezEditText>(R.id.searchSkus).text.toString())
        }
    }

}
