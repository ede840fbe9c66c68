package com.lorriro.tez.screen.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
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
import com.lorriro.tez.screen.activity.general.UserProfileActivity
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.dma.customer.DMACustomerFragment
import com.lorriro.tez.screen.ui.dma.opportunity.DMAOpportunityFragment
import com.lorriro.tez.screen.ui.dma.prospect.DMAProspectFragment
import com.lorriro.tez.screen.ui.general.attendance.AttendanceViewFragment
import com.lorriro.tez.screen.ui.general.customer.CustomerFragment
import com.lorriro.tez.screen.ui.general.home.HomeFragment
import com.lorriro.tez.screen.ui.general.ordermeeting.OrderMeetingFragment
import com.lorriro.tez.screen.ui.isd.home.ISDHomeFragment
import com.lorriro.tez.util.ConfigConstants
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.PrefHelper.Companion.ROLE_DMA
import com.lorriro.tez.util.PrefHelper.Companion.ROLE_FFA
import com.lorriro.tez.util.PrefHelper.Companion.ROLE_ISD
import com.lorriro.tez.util.Util
import com.lorriro.tez.widget.TezTextView

/**
 * The home shell: a menu, built for the stored user's role, swaps the top-level screens and shows
 * the role's home on start; it also signs out, refreshes the user and settings, and offers an
 * update when a newer version is published.
 */
class MainActivity : TezActivity(), ActionCallback, HomeMenuAdapter.OnMenuItemSelectListener {

    private lateinit var viewModel: MainViewModel
    private lateinit var menuAdapter: HomeMenuAdapter
    private lateinit var entries: List<MenuEntry>
    private var updateOffered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        enableHomeUp(R.string.app_name)
        val drawer = findViewById<DrawerLayout>(R.id.drawer)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { drawer.openDrawer(GravityCompat.START) }

        val role = PrefHelper.getUser(this)?.role ?: 0
        entries = menuEntries().filter { it.roles.isEmpty() || role in it.roles }
        menuAdapter = HomeMenuAdapter(this, entries.map {
            HomeMenuItem(getString(it.title), it.icon,
                if (it.title == R.string.menu_sign_out) R.color.colorRed400 else R.color.colorBlack700)
        })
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
     * One menu entry: its title and icon, the roles that see it (FFA 1, DMA 2, ISD 3; none named:
     * every role) and what selecting it does, giving the screen to show, or null when it opened
     * another Activity or acted in place.
     */
    private class MenuEntry(@StringRes val title: Int, @DrawableRes val icon: Int, vararg val roles: Int,
                            val open: () -> Fragment?)

    /**
     * The menu entries of all roles, in menu order; each role's first entry is shown on start.
     */
    private fun menuEntries(): List<MenuEntry> = listOf(
        MenuEntry(R.string.menu_home, R.drawable.ic_menu_home, ROLE_FFA, ROLE_DMA) { HomeFragment.newInstance() },
        MenuEntry(R.string.menu_home, R.drawable.ic_menu_home, ROLE_ISD) { ISDHomeFragment.newInstance() },
        MenuEntry(R.string.menu_dashboard, R.drawable.ic_menu_dashboard, ROLE_ISD) { HomeFragment.newInstance() },
        MenuEntry(R.string.menu_profile, R.drawable.ic_menu_profile) { UserProfileActivity.start(this); null },
        MenuEntry(R.string.menu_attendance, R.drawable.ic_menu_attendance) { AttendanceViewFragment.newInstance() },
        MenuEntry(R.string.menu_mark_attendance, R.drawable.ic_menu_mark_attendance) { MarkAttendanceActivity.start(this); null },
        MenuEntry(R.string.menu_customers, R.drawable.ic_menu_customers, PrefHelper.ROLE_FFA) { CustomerFragment.newInstance() },
        MenuEntry(R.string.menu_orders, R.drawable.ic_menu_orders, ROLE_FFA) { OrderMeetingFragment.newInstance() },
        MenuEntry(R.string.menu_dma_prospects, R.drawable.ic_menu_dma_prospect, ROLE_DMA) { DMAProspectFragment.newInstance() },
        MenuEntry(R.string.menu_dma_opportunities, R.drawable.ic_menu_dma_opportunity, ROLE_DMA) { DMAOpportunityFragment.newInstance() },
        MenuEntry(R.string.menu_dma_customers, R.drawable.ic_menu_dma_customer, ROLE_DMA) { DMACustomerFragment.newInstance() },
        MenuEntry(R.string.menu_sign_out, R.drawable.ic_menu_sign_out) { showLoading(); viewModel.doLogout(); null }
    )

    override fun onItemSelection(itemSelected: HomeMenuItem, prevItemSelected: HomeMenuItem?) {
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
        entries.first { getString(it.title) == itemSelected.title }.open()?.let { showScreen(itemSelected, it) }
    }

    /**
     * The screens' requests to show another top-level screen select its menu entry.
     */
    override fun onActionPerformed(action: String, extras: Any?) {
        when (action) {
            "ACTION_SHOW_DASHBOARD" -> menuAdapter.setSelectedItem(R.string.menu_dashboard)
            "ACTION_SHOW_ATTENDANCE" -> menuAdapter.setSelectedItem(R.string.menu_attendance)
        }
    }

    private fun showScreen(item: HomeMenuItem, fragment: Fragment) {
        findViewById<TezTextView>(R.id.toolbarTitle).text = item.title
        // The orders screen's calendar is the toolbar action; the other screens have none.
        findViewById<View>(R.id.actionEndLayout).visibility = View.GONE
        if (fragment is OrderMeetingFragment) setEndActionButtonImageResource(R.drawable.ic_calendar)
        findViewById<View>(R.id.actionEnd).setOnClickListener { (fragment as? OrderMeetingFragment)?.onActionPerformed() }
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
