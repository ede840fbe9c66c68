/*
 * Builds a tabbed catalogue screen with five section pages, one per content type, each with its
 * own title. onViewCreated hands the pages to a pager adapter on the child fragment manager and
 * attaches that adapter to the ViewPager. It then links the TabLayout to the pager and finally
 * puts an icon on each tab. The icon step must come last, because the tabs only exist once the tab
 * layout has read the pager's adapter.
 */
package com.lorriro.tez.screen.ui.general.catalogue

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.FixedPagerAdapter
import com.lorriro.tez.screen.ui.general.cataloguesection.CatalogueSectionFragment
import com.lorriro.tez.screen.ui.general.cataloguesection.CatalogueSectionFragment.Companion.TYPE_MESSAGES
import com.lorriro.tez.screen.ui.general.cataloguesection.CatalogueSectionFragment.Companion.TYPE_PDF
import com.lorriro.tez.screen.ui.general.cataloguesection.CatalogueSectionFragment.Companion.TYPE_SCHEMES
import com.lorriro.tez.screen.ui.general.cataloguesection.CatalogueSectionFragment.Companion.TYPE_VIP
import com.lorriro.tez.screen.ui.general.cataloguesection.CatalogueSectionFragment.Companion.TYPE_YOUTUBE

class CatalogueFragment : Fragment() {

    private lateinit var viewModel: CatalogueViewModel
    private lateinit var fixedPagerAdapter: FixedPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.catalogue_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(CatalogueViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The child fragment manager makes this fragment own the nested section pages, so they
        // live and are restored with this screen rather than with the activity.
        fixedPagerAdapter = FixedPagerAdapter(childFragmentManager, null, getFragments())

        val viewPager: ViewPager = requireView().findViewById(R.id.viewPager)
        viewPager.adapter = fixedPagerAdapter

        val tabLayout: TabLayout = requireView().findViewById(R.id.tabs)
        // setupWithViewPager builds one tab per adapter page, so any icons set before this call
        // would be lost.
        tabLayout.setupWithViewPager(requireView().findViewById(R.id.viewPager))
        setUpTabIcons()
    }

    private fun setUpTabIcons() {
        // Icon i comes from index i of this typed array. If the entry is missing or is not a
        // resource, getResourceId returns ic_document_small. For example, with five pages and a
        // four-entry array, the fifth tab gets the default icon.
        val imgResIds = resources.obtainTypedArray(R.array.tab_icons_catalogue)
        for (i in 0 until fixedPagerAdapter.count) {
            requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(i)?.setIcon(imgResIds.getResourceId(i, R.drawable.ic_document_small))
        }
        // Recycling frees the typed array, so it must happen after the loop has read every entry.
        imgResIds.recycle()
    }

    /**
     * List order is tab order and must match the icon array: PDF 0, schemes 1, YouTube 2, VIP 3,
     * messages 4.
     */
    private fun getFragments(): List<Fragment> {
        val fragments = mutableListOf<Fragment>()
        fragments.add(CatalogueSectionFragment.newInstance(TYPE_PDF, getString(R.string.cat_and_brochures)))
        fragments.add(CatalogueSectionFragment.newInstance(TYPE_SCHEMES, getString(R.string.schemes_and_prices)))
        fragments.add(CatalogueSectionFragment.newInstance(TYPE_YOUTUBE, getString(R.string.prod_video_and_ads)))
        fragments.add(CatalogueSectionFragment.newInstance(TYPE_VIP, getString(R.string.vip_info)))
        fragments.add(CatalogueSectionFragment.newInstance(TYPE_MESSAGES, getString(R.string.messages)))
        return fragments
    }

    companion object {
        fun newInstance(): CatalogueFragment {
            return CatalogueFragment()
        }
    }
}
