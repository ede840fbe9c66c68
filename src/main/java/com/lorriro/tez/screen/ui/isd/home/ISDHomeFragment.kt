/*
 * Shows the signed-in user's avatar, name and code from the user stored in PrefHelper, loads a
 * banner through HomeViewModel, and turns taps into navigation. onCreate must obtain the ViewModel
 * before onViewCreated, where initData asks for the banner and registerObservables then attaches
 * the observers that show or hide it. Taps on the header views open the profile screen, while the
 * dashboard, attendance and customer rows are passed to the host as action strings.
 */
package com.lorriro.tez.screen.ui.isd.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lorriro.tez.R
import com.lorriro.tez.data.response.User
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.module.GlideApp
import com.lorriro.tez.screen.activity.general.UserProfileActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.home.HomeViewModel
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.widget.TezTextView

import de.hdodenhof.circleimageview.CircleImageView

/**
 * ISD home screen fragment
 */
class ISDHomeFragment : TezFragment(), View.OnClickListener {

    private var user: User? = null
    private lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same ViewModel is returned across configuration changes
        // while the fragment lives.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }

    /**
     * Inflates the layout
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.isd_home_fragment, container, false)
    }


    /**
     * Initialize attributes
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The banner is requested before the observers exist; LiveData still hands its latest
        // value to an observer once it becomes active.
        initData()
        registerListeners()
        registerObservables()
        requireView().findViewById<LinearLayout>(R.id.ll_dashboard).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_attendance).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_customer).setOnClickListener(this)
    }

    /**
     * Initialize fragment data
     */
    private fun initData() {
        viewModel.getBanner()
        var user = PrefHelper.getUser(requireContext())
        // Disk and memory caches are skipped for the avatar, so a changed profile image is fetched
        // again instead of being served from cache.
        GlideApp.with(this)
            .load(user?.profileImageUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(requireView().findViewById<CircleImageView>(R.id.avatar))
        requireView().findViewById<TezTextView>(R.id.name).text = "${user?.firstName} ${user?.lastName}"
        // The code is written only when tlCode is non-empty; otherwise the view keeps whatever
        // text the layout gives it.
        if (!user?.tlCode.isNullOrEmpty()) {
            requireView().findViewById<TezTextView>(R.id.identifier).text = "# ${user?.tlCode}"
        }
    }

    /**
     * Register banner observables
     */
    fun registerObservables(){
        viewModel.bannerResponse.observe(this, Observer { bannerResponse ->
            hideLoading()
            // A null or empty URL hides the banner rather than leaving an empty image slot.
            if(bannerResponse.url == null || bannerResponse.url == ""){
                requireView().findViewById<ImageView>(R.id.ivBanner).visibility = View.GONE
            }else{
                // Unlike the avatar, the banner uses Glide's default caching.
                GlideApp.with(this)
                    .load(bannerResponse.url)
                    .into(requireView().findViewById<ImageView>(R.id.ivBanner))
            }
        })
        // On any banner error the loading indicator is dismissed and the banner hidden, so the
        // screen works without it.
        viewModel.bannerError.observe(this, Observer {
            hideLoading()
            requireView().findViewById<ImageView>(R.id.ivBanner).visibility = View.GONE
        })
    }

    /**
     * Register listeners for the widgets
     */
    private fun registerListeners() {
        requireView().findViewById<CircleImageView>(R.id.avatar).setOnClickListener(this)
        requireView().findViewById<TezTextView>(R.id.name).setOnClickListener(this)
        requireView().findViewById<TezTextView>(R.id.identifier).setOnClickListener(this)
    }

    /**
     * Click Listener
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // The avatar, name and code all lead to the same profile screen.
            R.id.avatar, R.id.name, R.id.identifier -> {
                UserProfileActivity.start(requireActivity())
            }
            R.id.ll_attendance -> {
                // A safe cast, so when the host context does not implement ActionCallback the tap
                // is silently ignored.
                val ob = context as? ActionCallback
                ob?.onActionPerformed("ACTION_SHOW_ATTENDANCE")
            }
            R.id.ll_dashboard -> {
                val ob = context as? ActionCallback
                ob?.onActionPerformed("ACTION_SHOW_DASHBOARD")
            }
            R.id.ll_customer -> {
                val ob = context as? ActionCallback
                ob?.onActionPerformed("ACTION_SHOW_CUSTOMER")
            }
        }
    }

    companion object {
        /**
         * Creates a new instance of [ISDHomeFragment].
         *
         */
        fun newInstance(): ISDHomeFragment {
            return ISDHomeFragment()
        }
    }
}
