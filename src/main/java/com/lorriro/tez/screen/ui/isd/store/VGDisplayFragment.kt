/*
 * Shows hygiene records in a list, reloads them on every resume and opens an add or edit screen.
 * onCreate gets the view model, onViewCreated registers the observers and the add click, and
 * onResume shows loading and requests the records. Each response rebuilds the adapter and the list
 * setup, and an error shows its message in a toast. Picking an item opens AddVGDisplayActivity in
 * edit mode with the item, and the add button opens it with edit false.
 */
package com.lorriro.tez.screen.ui.isd.store

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.adapter.ISDHygieneAdapter
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.Hygiene
import com.lorriro.tez.model.ISDHygieneResponse
import com.lorriro.tez.screen.base.TezFragment

import kotlinx.android.synthetic.main.v_g_display_fragment.view.*

class VGDisplayFragment : TezFragment(), View.OnClickListener {

    companion object {
        fun newInstance() = VGDisplayFragment()
    }

    private lateinit var viewModel: VGDisplayViewModel
    private lateinit var isdHygieneAdapter: ISDHygieneAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the view model to this fragment keeps it across configuration changes, so it
        // must exist before onViewCreated registers observers on it.
        viewModel = ViewModelProviders.of(this).get(VGDisplayViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.v_g_display_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerObservables()
        initClicks()
    }

    override fun onResume() {
        super.onResume()
        // Running on every resume reloads the list after the user returns from the add or edit
        // screen. Loading is hidden again by whichever observer fires next.
        showLoading()
        viewModel.getHygieneRecords()
    }

    private fun registerObservables() {

        viewModel.hygieneResponse.observe(this, object : Observer<ISDHygieneResponse> {
            override fun onChanged(response: ISDHygieneResponse?) {

                hideLoading()
                // A new adapter is built for each response, and the double-bang means a null
                // response or null hygieneList throws here.
                isdHygieneAdapter =
                    ISDHygieneAdapter(requireContext(), response?.hygieneList!!)
                view!!.vgDisplayList.adapter = isdHygieneAdapter

                val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                view!!.vgDisplayList.layoutManager = layoutManager
                // The divider decoration is added only once, so repeated loads keep a single
                // divider.
                if (view!!.vgDisplayList.itemDecorationCount == 0) {
                    val dividerItemDecoration = DividerItemDecoration(view!!.vgDisplayList.context,
                        layoutManager.orientation)
                    view!!.vgDisplayList.addItemDecoration(dividerItemDecoration)
                }

                isdHygieneAdapter.setOnItemSelectListener(object: ISDHygieneAdapter.OnItemSelectListener{
                    override fun onItemSelection(itemSelected: Hygiene) {
                        val bundle = Bundle()
                        // The item goes under "data" inside a nested bundle stored as the "bundle"
                        // extra, so the receiving activity must read both keys.
                        bundle.putSerializable("data", itemSelected)

                        val intent = Intent(activity, AddVGDisplayActivity::class.java)
                        intent.putExtra("edit", true)
                        intent.putExtra("bundle", bundle)
                        startActivity(intent)
                    }
                })
            }
        })

        viewModel.hygieneError.observe(this, object : Observer<Error>{
            override fun onChanged(e: Error?) {
                hideLoading()
                // The error object must be non-null, since its message is read directly.
                Toast.makeText(context, e!!.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun initClicks(){
        view!!.addButton.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.addButton -> {
                val intent = Intent(activity, AddVGDisplayActivity::class.java)
                // No bundle extra is sent here, and edit false marks a new record.
                intent.putExtra("edit", false)
                startActivity(intent)
            }
        }
    }
}
