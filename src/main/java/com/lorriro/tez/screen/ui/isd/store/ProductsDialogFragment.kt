/*
 * Shows a dialog that lists StoreDivisionListing items, with a search box that filters them and a
 * tap that reports the chosen item and closes the dialog. The list is passed through newInstance
 * in the arguments Bundle under "data", and both the initial list and every search read it from
 * there. onViewCreated wires the search listener and then setupProductList builds the adapter that
 * the listener filters into. A selection passes from the adapter's listener to the one set through
 * setOnMenuItemSelectListener, which may be null.
 */
package com.lorriro.tez.screen.ui.isd.store

import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ProductsDialogAdapter
import com.lorriro.tez.model.isd.StoreDivisionListing

class ProductsDialogFragment : DialogFragment() {

    private lateinit var productsAdapter: ProductsDialogAdapter
    private var onItemSelectListener: OnMenuItemSelectListener? = null

    companion object {
        fun newInstance(value: ArrayList<StoreDivisionListing>): ProductsDialogFragment {
            val args = Bundle()
            args.putParcelableArrayList("data", value)

            val fragment = ProductsDialogFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        // Width is applied here, once the dialog's window is in place, and reapplied on every
        // resume.
        setWidthPercent(90)
    }

    /**
     * Width comes from the whole display via system resources, not the parent view; for example,
     * 90 on a 1080-pixel-wide display gives 972 pixels, while height wraps content.
     */
    fun setWidthPercent(percentage: Int) {
        val percentWidth = Rect(
            0, 0,
            Resources.getSystem().displayMetrics.widthPixels,
            Resources.getSystem().displayMetrics.heightPixels
        ).width() * (percentage.toFloat() / 100)

        // With no dialog or window yet, the call chain stops and no size is set.
        dialog?.window?.setLayout(
            percentWidth.toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.v_g_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SearchView>(R.id.searchProducts).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each change filters the full original list, not the last result, so deleting
                // characters widens the results again; this throws if "data" is missing.
                productsAdapter.updateList(getFilteredList(arguments?.getParcelableArrayList("data")!!,newText))
                return false
            }
        })

        setupProductList(view)
    }

    private fun getFilteredList(list:ArrayList<StoreDivisionListing>, query:String?):ArrayList<StoreDivisionListing>{
        var listItem = ArrayList<StoreDivisionListing>()
        for(k in list){
            // The match ignores case and looks for the query anywhere in the description; a null
            // query or null description throws.
            if(k.materialDescription!!.toLowerCase().contains(query!!.toLowerCase())){
                listItem.add(k)
            }
        }
        return listItem
    }

    private fun setupProductList(view: View) {

        val list = arguments?.getParcelableArrayList<StoreDivisionListing>("data")
        view.findViewById<RecyclerView>(R.id.vgDisplayList).layoutManager = LinearLayoutManager(
            context,
            RecyclerView.VERTICAL,
            false
        )
        // This needs an attached context and a "data" list in the arguments, or it throws.
        productsAdapter = ProductsDialogAdapter(context!!,list!!)
        view.findViewById<RecyclerView>(R.id.vgDisplayList).adapter = productsAdapter

        productsAdapter.setOnMenuItemSelectListener(object:ProductsDialogAdapter.OnMenuItemSelectListener{
            override fun onItemSelection(itemSelected: StoreDivisionListing) {
                onItemSelectListener?.onItemSelection(itemSelected)
                // The dialog closes after every selection, whether or not a listener was set.
                dismiss()
            }
        })
    }

    /**
     * The listener is a plain field, so it is lost if the fragment is recreated and must be set
     * again.
     */
    fun setOnMenuItemSelectListener(onItemSelectListener: OnMenuItemSelectListener?){
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnMenuItemSelectListener{
        fun onItemSelection(itemSelected: StoreDivisionListing)
    }

}
