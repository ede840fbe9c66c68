/*
 * Builds the drawer menu once in onCreate from the stored user's role. The role-filtered entries
 * and the adapter's items come from the same list in the same order, and a selection is matched
 * back to its entry by title text. An entry's open lambda either returns a fragment, which
 * showScreen puts in the container and wires to the toolbar actions, or starts another Activity or
 * the sign-out itself and returns null. Child screens reach the menu through onActionPerformed.
 * The view model's user and version replies both lead to offerUpdate, and the updateOffered flag
 * limits that to one prompt.
 */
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
import com.lorriro.tez.screen.activity.general.showBeatPlanActions
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.dma.customer.DMACustomerFragment
import com.lorriro.tez.screen.ui.dma.opportunity.DMAOpportunityFragment
import com.lorriro.tez.screen.ui.dma.prospect.DMAProspectFragment
import com.lorriro.tez.screen.ui.general.attendance.AttendanceViewFragment
import com.lorriro.tez.screen.ui.general.beatplan.BeatPlanFragment
import com.lorriro.tez.screen.ui.general.beatplanlist.BeatPlanListFragment
import com.lorriro.tez.screen.ui.general.catalogue.CatalogueFragment
import com.lorriro.tez.screen.ui.general.competitor.CompetitorFragment
import com.lorriro.tez.screen.ui.general.competitor.CompetitorListFragment
import com.lorriro.tez.screen.ui.general.customer.CustomerFragment
import com.lorriro.tez.screen.ui.general.home.HomeFragment
import com.lorriro.tez.screen.ui.general.influencer.InfluencerFragment
import com.lorriro.tez.screen.ui.general.notification.NotificationFragment
import com.lorriro.tez.screen.ui.general.ordermeeting.OrderMeetingFragment
import com.lorriro.tez.screen.ui.general.prospect.ProspectFragment
import com.lorriro.tez.screen.ui.general.suggestions.SuggestionFeedbackListFragment
import com.lorriro.tez.screen.ui.general.suggestions.SuggestionsFeedbackFragment
import com.lorriro.tez.screen.ui.isd.customer.ISDCustomerFragment
import com.lorriro.tez.screen.ui.isd.degreed.ISDDegreedFragment
import com.lorriro.tez.screen.ui.isd.home.ISDHomeFragment
import com.lorriro.tez.screen.ui.isd.inventory.InventoryFragment
import com.lorriro.tez.screen.ui.isd.prospect.ISDProspectFragment
import com.lorriro.tez.screen.ui.isd.store.StoreFragment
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
    /**
     * The role's entries, in the same order as the adapter's items. onItemSelection finds an entry
     * here by its title text, so titles must be unique within one role's list.
     */
    private lateinit var entries: List<MenuEntry>
    /**
     * Set before the prompt is shown, so whichever of the user or version replies arrives second
     * finds it true and asks nothing. It is not kept across a recreated activity.
     */
    private var updateOffered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        enableHomeUp(R.string.app_name)
        val drawer = findViewById<DrawerLayout>(R.id.drawer)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu)
        // The toolbar's navigation button opens the drawer from the start edge instead of going
        // up.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { drawer.openDrawer(GravityCompat.START) }

        // Without a stored user the role is 0.
        val role = PrefHelper.getUser(this)?.role ?: 0
        // Entries naming no role always pass; the rest pass only if they list the role. For an ISD
        // user the list starts Home (the ISD home), Dashboard, Attendance, Mark attendance and
        // ends with Profile and Sign out. The FFA/DMA Home and the FFA Customers entries drop out,
        // which leaves each title once, as the title lookup needs.
        entries = menuEntries().filter { it.roles.isEmpty() || role in it.roles }
        menuAdapter = HomeMenuAdapter(this, entries.map {
            // Only the sign-out item is tinted red; the rest use the dark text color.
            HomeMenuItem(getString(it.title), it.icon,
                if (it.title == R.string.menu_sign_out) R.color.colorRed400 else R.color.colorBlack700)
        })
        findViewById<RecyclerView>(R.id.menuList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = menuAdapter
        }
        // Observers are in place before the user and version requests below are started.
        registerObservables()
        // Selecting the first entry shows its screen.
        menuAdapter.setOnMenuItemSelectListener(this)

        // Refreshes the user; its reply is checked for a newer version in offerUpdate.
        viewModel.me()
        // Sends the installed version name; the reply makes offerUpdate read the stored settings.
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
        MenuEntry(R.string.menu_attendance, R.drawable.ic_menu_attendance) { AttendanceViewFragment.newInstance() },
        MenuEntry(R.string.menu_mark_attendance, R.drawable.ic_menu_mark_attendance) { MarkAttendanceActivity.start(this); null },
        MenuEntry(R.string.menu_customers, R.drawable.ic_menu_customers, ROLE_FFA) { CustomerFragment.newInstance() },
        MenuEntry(R.string.menu_orders, R.drawable.ic_menu_orders, ROLE_FFA) { OrderMeetingFragment.newInstance() },
        MenuEntry(R.string.menu_beat_plan, R.drawable.ic_menu_beat_plan, ROLE_FFA) { BeatPlanFragment.newInstance() },
        MenuEntry(R.string.menu_beat_plan_list, R.drawable.ic_menu_beat_plan_list, ROLE_FFA) { BeatPlanListFragment.newInstance() },
        MenuEntry(R.string.menu_prospects, R.drawable.ic_menu_prospects, ROLE_FFA) { ProspectFragment.newInstance() },
        MenuEntry(R.string.menu_influencers, R.drawable.ic_menu_influencers, ROLE_FFA) { InfluencerFragment.newInstance() },
        MenuEntry(R.string.menu_dma_prospects, R.drawable.ic_menu_dma_prospect, ROLE_DMA) { DMAProspectFragment.newInstance() },
        MenuEntry(R.string.menu_dma_opportunities, R.drawable.ic_menu_dma_opportunity, ROLE_DMA) { DMAOpportunityFragment.newInstance() },
        MenuEntry(R.string.menu_dma_customers, R.drawable.ic_menu_dma_customer, ROLE_DMA) { DMACustomerFragment.newInstance() },
        MenuEntry(R.string.menu_isd_prospects, R.drawable.ic_menu_prospects, ROLE_ISD) { ISDProspectFragment.newInstance() },
        MenuEntry(R.string.menu_customers, R.drawable.ic_menu_customers, ROLE_ISD) { ISDCustomerFragment.newInstance() },
        MenuEntry(R.string.nav_inventory, R.drawable.ic_menu_inventory, ROLE_ISD) { InventoryFragment.newInstance() },
        MenuEntry(R.string.menu_store, R.drawable.ic_menu_store, ROLE_ISD) { StoreFragment.newInstance() },
        MenuEntry(R.string.menu_degreed, R.drawable.ic_menu_degreed, ROLE_ISD) { ISDDegreedFragment.newInstance() },
        MenuEntry(R.string.menu_catalogue, R.drawable.ic_menu_catalogue) { CatalogueFragment.newInstance() },
        MenuEntry(R.string.menu_competitor, R.drawable.ic_menu_competitor, ROLE_FFA) { CompetitorFragment.newInstance() },
        MenuEntry(R.string.menu_competitor_history, R.drawable.ic_menu_competitor, ROLE_FFA) { CompetitorListFragment.newInstance() },
        MenuEntry(R.string.menu_feedback, R.drawable.ic_menu_feedback) { SuggestionsFeedbackFragment.newInstance() },
        MenuEntry(R.string.menu_feedback_history, R.drawable.ic_menu_feedback) { SuggestionFeedbackListFragment.newInstance() },
        MenuEntry(R.string.menu_notifications, R.drawable.ic_menu_notification) { NotificationFragment.newInstance() },
        MenuEntry(R.string.menu_profile, R.drawable.ic_menu_profile) { UserProfileActivity.start(this); null },
        MenuEntry(R.string.menu_sign_out, R.drawable.ic_menu_sign_out) { showLoading(); viewModel.doLogout(); null }
    )

    /**
     * Closes the drawer, then runs the entry whose title string equals the item's title. A null
     * from open leaves the current screen, title and toolbar actions as they are.
     */
    override fun onItemSelection(itemSelected: HomeMenuItem, prevItemSelected: HomeMenuItem?) {
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
        entries.first { getString(it.title) == itemSelected.title }.open()?.let { showScreen(itemSelected, it) }
    }

    /**
     * The screens' requests to show another top-level screen select its menu entry.
     */
    override fun onActionPerformed(action: String, extras: Any?) {
        // The show actions select entries by title resource. Of these, Dashboard is only in the
        // ISD menu, Beat plan only in the FFA menu, and Customers in the FFA and ISD menus.
        when (action) {
            "ACTION_SHOW_DASHBOARD" -> menuAdapter.setSelectedItem(R.string.menu_dashboard)
            "ACTION_SHOW_ATTENDANCE" -> menuAdapter.setSelectedItem(R.string.menu_attendance)
            "ACTION_SHOW_BEAT_PLAN" -> menuAdapter.setSelectedItem(R.string.menu_beat_plan)
            // The beat plan screen tells which of its toolbar actions apply.
            "ACTION_NOTIFY_BEAT_PLAN" -> showBeatPlanActions(extras as Pair<*, *>)
            "ACTION_SHOW_CUSTOMER" -> menuAdapter.setSelectedItem(R.string.menu_customers)
            // The inventory's remark is offered as the toolbar action when there is one.
            "ACTION_SHOW_HIDE_REMARKS" -> if ((extras as? String).isNullOrEmpty()) findViewById<View>(R.id.actionEndLayout).visibility = View.GONE
                else setEndActionButtonImageResource(R.drawable.ic_detail)
        }
    }

    /**
     * Sets up the toolbar for the new screen, then swaps the screen in.
     */
    private fun showScreen(item: HomeMenuItem, fragment: Fragment) {
        findViewById<TezTextView>(R.id.toolbarTitle).text = item.title
        // The toolbar's end action belongs to the screen shown: the notification filter, the orders'
        // calendar, the inventory's remark once it is loaded; the other screens have none.
        findViewById<View>(R.id.actionEndLayout).visibility = View.GONE
        // The start action is hidden for every screen shown from the menu.
        findViewById<View>(R.id.actionStart).visibility = View.GONE
        if (fragment is NotificationFragment) setEndActionButtonImageResource(R.drawable.ic_filter)
        if (fragment is OrderMeetingFragment) setEndActionButtonImageResource(R.drawable.ic_calendar)
        // The single end-action listener is replaced on every screen change. The safe casts make
        // only the shown fragment's own handler run; other screens ignore the tap.
        findViewById<View>(R.id.actionEnd).setOnClickListener {
            (fragment as? NotificationFragment)?.onActionEndPerformed()
            (fragment as? OrderMeetingFragment)?.onActionPerformed()
            (fragment as? InventoryFragment)?.onActionPerformed()
        }
        // Replaced without a back-stack entry, so Back does not step through earlier menu screens.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    private fun registerObservables() {
        // A completed sign-out drops the stored user and settings, starts the splash in a fresh
        // task and ends this screen.
        viewModel.logoutResponse.observe(this, Observer {
            hideLoading()
            PrefHelper.clear(this)
            startActivity(Intent(this, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        })
        // A failed sign-out keeps the user signed in and only reports the reason.
        viewModel.logoutError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
        // The user reply's value is itself the settings to check.
        viewModel.meResponse.observe(this, Observer { offerUpdate(it) })
        // The version reply's own value is not read; the settings stored in preferences are
        // checked instead.
        viewModel.versionResponse.observe(this, Observer { offerUpdate(PrefHelper.getAppSetting(this)) })
    }

    /**
     * Asks once per screen whether to open the store page, when the settings name a newer version.
     */
    private fun offerUpdate(appSettings: AppSettings?) {
        // Nothing is asked after one prompt, without settings, or when Util.isUpdateAvailable
        // finds no newer version.
        if (updateOffered || appSettings == null || !Util.isUpdateAvailable(appSettings)) return
        updateOffered = true
        showAlertMessageConfirm(getString(R.string.title_update_available), getString(R.string.info_update_available),
            getString(R.string.action_update), getString(R.string.action_later), true, object : ActionCallback {
                override fun onActionPerformed(action: String, extras: Any?) {
                    // Only the positive button opens the store page. Later just closes, and the
                    // flag keeps this activity from asking again.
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
            // NEW_TASK with CLEAR_TASK finishes every activity already in the task, so Back from
            // the shell does not return to the caller.
            activity.startActivity(Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
