/*
 * Home screen that shows the signed-in user's avatar, name and code from stored preferences, plus
 * a swipeable pager of dashboard pages chosen by the user's role. Once the view exists, it fills
 * the header, wires the click listeners, subscribes to the view-model's LiveData, hides the today
 * button for some roles and then requests the user summary. Each successful summary or dashboard
 * result builds a fresh ScreenSlidePagerAdapter and binds it to the pager and dot indicator. The
 * adapter reads the user field, set from preferences, to decide how many pages there are and which
 * fragment sits at each position.
 */
package com.lorriro.tez.screen.ui.general.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.lorriro.tez.R
import com.lorriro.tez.data.response.User
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.UserSummary
import com.lorriro.tez.model.isd.AbsoluteSales
import com.lorriro.tez.module.GlideApp
import com.lorriro.tez.screen.activity.general.UserProfileActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.dma.dashboard.DMAMonthWiseFragment
import com.lorriro.tez.screen.ui.dma.dashboard.DMATentativeTimeInvoiceFragment
import com.lorriro.tez.screen.ui.dma.dashboard.DMAUserStatisticsFragment
import com.lorriro.tez.screen.ui.general.screenslide.AchievementAnalysis
import com.lorriro.tez.screen.ui.general.screenslide.ScreenSlideFragment
import com.lorriro.tez.screen.ui.isd.dashboard.ISDAbsoluteSaleFragment
import com.lorriro.tez.screen.ui.isd.dashboard.ISDAbsoluteTargetFragment
import com.lorriro.tez.screen.ui.isd.dashboard.ISDAttendanceFragment
import com.lorriro.tez.screen.ui.isd.dashboard.ISDLeadGenerationFragment
import com.lorriro.tez.screen.ui.isd.dashboard.ISDMonthWiseFragment
import com.lorriro.tez.screen.ui.isd.dashboard.ISDProductMixFragment
import com.lorriro.tez.screen.ui.isd.dashboard.ISDRangeGenerationFragment
import com.lorriro.tez.screen.ui.isd.dashboard.targetachievement.ISDTargetAchievement
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

import me.relex.circleindicator.CircleIndicator

/**
 * A single onClick handles taps on every header view and both buttons, because this fragment is
 * registered as their shared listener.
 */
class HomeFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: HomeViewModel
    /**
     * Stays null until prepareUIByUserRole runs. A null role sends the adapter to its fallback
     * branch, which gives three month-wise pages.
     */
    private var user: User? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    /**
     * The view-model is created here rather than in onViewCreated, so it is already set when
     * observers are attached. Because it is scoped to this fragment, it survives view recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // region init view-model
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initData and registerListeners call requireView, so they only work from this point on.
        // prepareUIByUserRole assigns user, which the pager adapter reads when responses arrive.
        this.initData()
        this.registerListeners()
        this.registerObservableListeners()
        this.prepareUIByUserRole()

        this.fetchRemoteData()

    }

    private fun prepareUIByUserRole() {

        // The user is re-read from preferences on every view creation, so role changes saved
        // elsewhere take effect the next time this screen is shown.
        this.user = PrefHelper.getUser(requireContext())

        // roles 2 and 3 have no "today" action
        when(this.user?.role) {
            2 -> (requireView().findViewById(R.id.actionToday) as TezButton).visibility = View.GONE
            3 -> (requireView().findViewById(R.id.actionToday) as TezButton).visibility = View.GONE
        }

    }

    /**
     * Also serves as the retry path for lookUpButton. The summary observers end the look-up state,
     * through lookUpCompleted on success or showLookUpMessage on error.
     */
    private fun fetchRemoteData() {
        this.startLookUp()
        this.viewModel.getUserSummary()
    }

    /**
     * Yields only the two-digit month, for example "03" in March, formatted by DateUtil with the
     * "MM" pattern.
     */
    private fun getCurrentDate(): String {
        val cal = Calendar.getInstance()
        return DateUtil.formatDate(cal,"MM")
    }

    private fun registerListeners() {
        (requireView().findViewById(R.id.avatar) as CircleImageView).setOnClickListener(this)
        (requireView().findViewById(R.id.name) as TezTextView).setOnClickListener(this)
        (requireView().findViewById(R.id.identifier) as TezTextView).setOnClickListener(this)
        (requireView().findViewById(R.id.actionToday) as TezButton).setOnClickListener(this)
        (requireView().findViewById(R.id.lookUpButton) as TezButton).setOnClickListener(this)
    }

    private fun registerObservableListeners() {
        // After an avatar update, the header is rebuilt from the stored user, so the new image and
        // name come from preferences rather than from the response itself.
        this.viewModel.avatarUpdateResponse.observe(viewLifecycleOwner, Observer {
            this.initData()
            this.hideLoading()
        })
        this.viewModel.avatarUpdateError.observe(viewLifecycleOwner, Observer { error ->
            this.hideLoading()
            this.showAlertMessage(error.message)
        })
        // Every summary builds a new adapter paired with an empty AbsoluteSales, replacing any
        // earlier adapter. The indicator is re-bound so its dot count follows the new getCount.
        this.viewModel.summaryResponse.observe(viewLifecycleOwner, Observer { userSummary ->
            this.lookUpCompleted()
            val absoluteSale = AbsoluteSales()
            val adapter = ScreenSlidePagerAdapter(childFragmentManager,userSummary,absoluteSale)
            this.requireView().findViewById<ViewPager>(R.id.homePager).adapter = adapter
            this.requireView().findViewById<CircleIndicator>(R.id.indicator).setViewPager(this.requireView().findViewById<ViewPager>(R.id.homePager))
        })
        this.viewModel.summaryError.observe(viewLifecycleOwner, Observer { error ->
            this.showLookUpMessage(error.message,true)
        })
        // Mirrors the summary path: the received AbsoluteSales is paired with an empty
        // UserSummary.
        this.viewModel.dashBoardResponse.observe(viewLifecycleOwner, Observer { absoluteSale ->
            this.lookUpCompleted()

            val userSummary = UserSummary()
            val adapter = ScreenSlidePagerAdapter(childFragmentManager,userSummary,absoluteSale)
            this.requireView().findViewById<ViewPager>(R.id.homePager).adapter = adapter
            this.requireView().findViewById<CircleIndicator>(R.id.indicator).setViewPager(this.requireView().findViewById<ViewPager>(R.id.homePager))

        })

    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        val user = PrefHelper.getUser(requireContext())
        GlideApp.with(this).load(user?.profileImageUrl).into(requireView().findViewById<CircleImageView>(R.id.avatar))

        (requireView().findViewById(R.id.actionToday) as TezButton).text = DateUtil.formatDate("dd-MM-yyyy")
        (requireView().findViewById(R.id.name) as TezTextView).text = "${user?.firstName} ${user?.lastName}"
        // The chained null-safe check is true only when both the user and tlCode are non-null and
        // the code is non-empty. That lets user.tlCode be used directly inside the block;
        // otherwise the identifier keeps its current text.
        if(user?.tlCode?.isNotEmpty() == true) {
            (requireView().findViewById(R.id.identifier) as TezTextView).text = "# ${user.tlCode}"
        }
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.avatar, R.id.name, R.id.identifier -> UserProfileActivity.start(requireActivity())
            R.id.actionToday -> {
                (context as? ActionCallback)?.let {
                    it.onActionPerformed("ACTION_SHOW_BEAT_PLAN")
                }
            }
            R.id.lookUpButton -> this.fetchRemoteData()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view-model receives this fragment when the fragment itself is destroyed, not just
        // its view.
        this.viewModel.onDestroy(this)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     * FragmentStatePagerAdapter may destroy off-screen pages and keep only their saved state.
     */
    inner class ScreenSlidePagerAdapter(
        fm: FragmentManager,
        private val userSummary: UserSummary,
        var dashBoard: AbsoluteSales
    ) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int = this.getDashboardCount()

        // number of dashboard pages per user role
        private fun getDashboardCount(): Int
        {
            // Role 3 gets 7 pages, role 1 gets 2, and every other value, including role 2 and a
            // null user, gets 3. This matches the three DMA pages for role 2.
            return when {
                this@HomeFragment.user?.role == 3 -> {
                    7
                }
                this@HomeFragment.user?.role == 1 -> {
                    2
                }
                else -> {
                    3
                }
            }
        }

        /**
         * ViewPager only asks for positions below getCount, so each else branch acts as a
         * fallback. For an unknown role with 3 pages, positions 0, 1 and 2 all produce an
         * ISDMonthWiseFragment.
         */
        override fun getItem(position: Int): Fragment {
            if(this@HomeFragment.user?.role == 1){
                val  popUpDialogFragment:Fragment = when (position) {
                    0 -> ScreenSlideFragment.newInstance(this.userSummary)
                    1 -> AchievementAnalysis.newInstance(this.userSummary)
                    else  -> ScreenSlideFragment.newInstance(this.userSummary)
                }
                return popUpDialogFragment
            }else if(this@HomeFragment.user?.role == 2){
                val  popUpDialogFragment:Fragment = when (position) {
                    0 -> DMAUserStatisticsFragment.newInstance(this.userSummary)
                    1 -> DMAMonthWiseFragment.newInstance(userSummary)
                    2 -> DMATentativeTimeInvoiceFragment.newInstance(userSummary)
                    else  -> DMAUserStatisticsFragment.newInstance(this.userSummary)
                }
                return popUpDialogFragment
            } else if(this@HomeFragment.user?.role == 3){
                val  popUpDialogFragment:Fragment = when (position) {
                    // The seven role-3 pages are created without the summary, so their content
                    // does not depend on userSummary.
                    0 -> ISDAbsoluteSaleFragment.newInstance()
                    1 -> ISDTargetAchievement.newInstance()
                    2 -> ISDAbsoluteTargetFragment.newInstance()
                    3 -> ISDProductMixFragment.newInstance()
                    4 -> ISDAttendanceFragment.newInstance()
                    5 -> ISDRangeGenerationFragment.newInstance()
                    6 -> ISDLeadGenerationFragment.newInstance()
                    else  -> ISDMonthWiseFragment.newInstance(this.userSummary)
                }
                return popUpDialogFragment
            }else{
                val  popUpDialogFragment:Fragment = when (position) {
                    0 -> ISDMonthWiseFragment.newInstance(userSummary)
                    else  -> ISDMonthWiseFragment.newInstance(this.userSummary)
                }
                return popUpDialogFragment
            }
        }

    }

    /**
     * The factory takes no arguments, because the fragment loads everything it needs from
     * preferences and the view-model.
     */
    companion object { fun newInstance() = HomeFragment() }
}
