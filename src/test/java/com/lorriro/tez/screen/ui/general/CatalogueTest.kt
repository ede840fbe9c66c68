/*
 * Tests the catalogue section of home. Each section page is found among the child fragments of the
 * container's fragment by its type argument, and its single row is read once loaded. A brochure
 * row is shared, downloaded through Robolectric's shadow DownloadManager, viewed in
 * WebViewActivity and searched. A video row opens the browser and refuses to download.
 */
package com.lorriro.tez.screen.ui.general

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.WebViewActivity
import com.lorriro.tez.screen.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CatalogueTest : ServerTest() {

    /**
     * The getter fetches the shadow anew on each use.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /** The only row of the catalogue page of section [type], once loaded. */
    private fun row(activity: MainActivity, type: String): View {
        // A lambda, so each poll of waitFor looks the page up again until it exists.
        val page = { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.fragments
            .firstOrNull { it.arguments?.getString("intent_extra_key_1") == type } }
        // Passes only once the page's view exists and its list shows at least one row.
        waitFor { page()?.view?.let { rows(it.findViewById(R.id.distributorList)) }?.isNotEmpty() == true }
        return rows(page()!!.requireView().findViewById(R.id.distributorList)).single()
    }

    @Test
    fun brochureIsSharedDownloadedAndViewed() {
        signIn()
        val activity = openFromMenu(R.string.menu_catalogue)
        val row = row(activity, "1")
        // The file URL is the server base with its API segment replaced by the files path.
        val url = server.baseUrl.replace("FieldAppV1/", "files/air-conditioners-2026.pdf")
        assertEquals("Air conditioners 2026", row.findViewById<TextView>(R.id.catalogueType).text)

        row.findViewById<View>(R.id.arrowShare).performClick()
        // Sharing goes through a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))

        row.findViewById<View>(R.id.arrowDownload).performClick()
        assertEquals("Downloading to Download", ShadowToast.getTextOfLatestToast())
        // The first queued download request carries the file URL and destination.
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/Download/air-conditioners-2026.pdf"))

        row.performClick()
        val viewer = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val webView = shadowOf(viewer.findViewById<WebView>(R.id.webView))
        assertEquals("air-conditioners-2026.pdf", viewer.findViewById<TextView>(R.id.toolbarTitle).text)
        // The PDF is shown through an embedded viewer URL that wraps the file URL.
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=$url", webView.lastLoadedUrl)
        // Back goes through the page's history before it closes the viewer.
        webView.setCanGoBack(true)
        // With history available, back goes back one page and the viewer stays open.
        viewer.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(viewer.isFinishing)
        webView.setCanGoBack(false)
        viewer.onBackPressed()
        assertTrue(viewer.isFinishing)

        // A search that finds nothing can be widened again.
        val list = row.parent as RecyclerView
        val search = (list.parent as View).findViewById<SearchView>(R.id.searchView)
        // Searching "air", then "airx", then "air" again requires the filter to work from the full
        // list rather than the last filtered one.
        for ((query, count) in listOf("air" to 1, "airx" to 0, "air" to 1)) {
            search.setQuery(query, false)
            waitFor { list.adapter!!.itemCount == count }
        }
    }

    @Test
    fun youtubeVideoOpensTheBrowserAndIsNotDownloaded() {
        signIn()
        val activity = openFromMenu(R.string.menu_catalogue)
        // Moving the pager to index 2 brings up the page of section "2".
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        val row = row(activity, "2")

        row.findViewById<View>(R.id.arrowDownload).performClick()
        assertEquals(activity.getString(R.string.error_youtube_video_download), ShadowToast.getTextOfLatestToast())
        // No download request was queued for the video.
        assertEquals(0, downloads.requestCount)

        row.performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The video opens as an ACTION_VIEW intent on its web URL.
        assertEquals("https://www.youtube.com/watch?v=tez-inverter", browser.dataString)
    }
}
