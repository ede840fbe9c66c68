package com.lorriro.tez.screen.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.HomeMenuAdapter
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.AppSettings
import com.lorriro.tez.model.HomeMenuItem
import com.lorriro.tez.screen.activity.general.MarkAttendanceActivity
import com.lorriro.tez.screen.activity.general.SplashActivity
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.dma.customer.DMACustomerFragment
import com.lorriro.tez.screen.ui.dma.opportunity.DMAOpportunityFragment
import com.lorriro.tez.screen.ui.dma.prospect.DMAProspectFragment
import com.lorriro.tez.screen.ui.general.attendance.AttendanceViewFragment
import com.lorriro.tez.util.ConfigConstants
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.widget.TezTextView

/**
 * The home shell: a menu swaps the top-level screens; it also signs out, refreshes the user and
 * settings, and offers an update when a newer version is published.
 */
class MainActivity : TezActivity(), HomeMenuAdapter.OnMenuItemSelectListener {

    private lateinit var viewModel: MainViewModel
    private var updateOffered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        enableHomeUp(R.string.app_name)
        val drawer = findViewById<DrawerLayout>(R.id.drawer)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { drawer.openDrawer(GravityCompat.START) }

        val menuAdapter = HomeMenuAdapter(this, menuItems())
        findViewById<RecyclerView>(R.id.menuList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = menuAdapter
        }
        registerObservables()
        // Selecting the first entry shows its screen.
        menuAdapter.setOnMenuItemSelectListener(this)

        viewModel.me()
        viewModel.versionUpdate(packageManager.getPackageInfo(packageName, 0).versionName)
    }

    /**
     * The menu entries; every role (FFA 1, DMA 2, ISD 3) has these, and DMA its pipeline.
     */
    private fun menuItems(): List<HomeMenuItem> = listOf(
        HomeMenuItem(getString(R.string.menu_attendance), R.drawable.ic_menu_attendance, R.color.colorBlack700),
        HomeMenuItem(getString(R.string.menu_mark_attendance), R.drawable.ic_menu_mark_attendance, R.color.colorBlack700),
        *(if (PrefHelper.getUser(this)?.role != 2) arrayOf() else arrayOf(
            HomeMenuItem(getString(R.string.menu_dma_prospects), R.drawable.ic_menu_dma_prospect, R.color.colorBlack700),
            HomeMenuItem(getString(R.string.menu_dma_opportunities), R.drawable.ic_menu_dma_opportunity, R.color.colorBlack700),
            HomeMenuItem(getString(R.string.menu_dma_customers), R.drawable.ic_menu_dma_customer, R.color.colorBlack700))),
        HomeMenuItem(getString(R.string.menu_sign_out), R.drawable.ic_menu_sign_out, R.color.colorRed400)
    )

    override fun onItemSelection(itemSelected: HomeMenuItem, prevItemSelected: HomeMenuItem?) {
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
        when (itemSelected.title) {
            getString(R.string.menu_attendance) -> showScreen(itemSelected, AttendanceViewFragment.newInstance())
            getString(R.string.menu_mark_attendance) -> MarkAttendanceActivity.start(this)
            getString(R.string.menu_dma_prospects) -> showScreen(itemSelected, DMAProspectFragment.newInstance())
            getString(R.string.menu_dma_opportunities) -> showScreen(itemSelected, DMAOpportunityFragment.newInstance())
            getString(R.string.menu_dma_customers) -> showScreen(itemSelected, DMACustomerFragment.newInstance())
            getString(R.string.menu_sign_out) -> {
                showLoading()
                viewModel.doLogout()
            }
        }
    }

    private fun showScreen(item: HomeMenuItem, fragment: Fragment) {
        findViewById<TezTextView>(R.id.toolbarTitle).text = item.title
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    private fun registerObservables() {
        viewModel.logoutResponse.observe(this, Observer {
            hideLoading()
            PrefHelper.clear(this)
            startActivity(Intent(this, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        })
        viewModel.logoutError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
        viewModel.meResponse.observe(this, Observer { offerUpdate(it) })
        viewModel.versionResponse.observe(this, Observer { offerUpdate(PrefHelper.getAppSetting(this)) })
    }

    /**
     * Asks once per screen whether to open the store page, when the settings name a newer version.
     */
    private fun offerUpdate(appSettings: AppSettings?) {
        if (updateOffered || appSettings == null || !Util.isUpdateAvailable(appSettings)) return
        updateOffered = true
        showAlertMessageConfirm(getString(R.string.title_update_available), getString(R.string.info_update_available),
            getString(R.string.action_update), getString(R.string.action_later), true, object : ActionCallback {
                override fun onActionPerformed(action: String, extras: Any?) {
                    if (action == "ACTION_POSITIVE") Util.launchUrl(this@MainActivity, ConfigConstants.PLAY_STORE_URL)
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    companion object {
        /**
         * Opens the home shell as the only screen of the task.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
