/*
 * Checks the notifications screen for the default user against the StubServer. The tests cover the
 * order of the list, the type filter picked from the toolbar's list dialog (with an answer that
 * comes late), and a date that is not in the screen's own format.
 */
package com.lorriro.tez.screen.ui.general

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationTest : ServerTest() {

    @Test
    fun notificationsComeNewestFirstAndTheFilterKeepsOneType() {
        signIn()
        val activity = openFromMenu(R.string.menu_notifications)
        val list = activity.findViewById<RecyclerView>(R.id.notificationList)
        val titles = { rows(list).map { it.findViewById<TextView>(R.id.title).text.toString() } }
        waitFor { titles().isNotEmpty() }
        // Newest first, in the order the seeded notifications were created.
        assertEquals(listOf("New catalogue", "Meeting reminder", "Beat plan approved"), titles())

        // The end action opens the type list; entry 2 keeps a single type.
        activity.findViewById<View>(R.id.actionEnd).performClick()
        pickDialogItem(2)
        waitFor { titles().size == 1 }
        assertEquals(listOf("Meeting reminder"), titles())

        // Filter entries 0 and 1 are both sent and held, then answered in turn; only the later
        // filter's one row must remain.
        onSlowNetwork { for (filter in listOf(0, 1)) { activity.findViewById<View>(R.id.actionEnd).performClick(); pickDialogItem(filter) } }
        assertEquals(listOf("Beat plan approved"), titles())
    }

    @Test
    fun aDateInAnotherFormatShowsAsSent() {
        signIn()
        // The added record has an ISO date with a zone, unlike the seeded ones.
        server.records(101, "notification").add(JsonParser.parseString("""{"notification_id": "9", "user_id": 101, "type": "GENERAL",
            "title": "Price list", "message": "New prices", "created_date": "2026-12-13T09:00:00Z"}""").asJsonObject)
        val list = openFromMenu(R.string.menu_notifications).findViewById<RecyclerView>(R.id.notificationList)
        waitFor { rows(list).isNotEmpty() }
        // The row shows the date exactly as it was sent, not reformatted.
        assertEquals("2026-12-13T09:00:00Z", rows(list)[0].findViewById<TextView>(R.id.date).text.toString())
    }
}
