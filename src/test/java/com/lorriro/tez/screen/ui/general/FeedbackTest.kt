/*
 * Signs in as the "9800000002" user, whose menu has no competitor entry. That user sends a
 * customer-service feedback that is refused until the serial number is filled in. The stored
 * record for user 102 and the single upload under "file0" are then checked, followed by the row in
 * the feedback history.
 */
package com.lorriro.tez.screen.ui.general

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FeedbackTest : ServerTest() {

    @Test
    fun customerServiceFeedbackNeedsTheSerialAndIsListedInMyFeedback() {
        signIn("9800000002")
        val activity = openFromMenu(R.string.menu_feedback)
        // The competitor screens are the field sales role's only.
        assertFalse(rows(activity.findViewById(R.id.menuList)).any {
            it.findViewById<TextView>(R.id.title).text == activity.getString(R.string.menu_competitor) })
        waitForLookUp(activity)
        activity.findViewById<View>(R.id.subject).performClick()
        // Subject entry 1 is picked and confirmed, and the stored subject later reads "Customer
        // service".
        pickDialogItem(1)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        activity.findViewById<EditText>(R.id.description).setText("Installer came two days late")
        activity.findViewById<View>(R.id.actionSubmit).performClick()
        // For this subject the serial number is required, so this first submit is refused with the
        // required error on its field.
        assertEquals(activity.getString(R.string.error_required), activity.findViewById<TextInputLayout>(R.id.productSlNoWrapper).error)

        activity.findViewById<EditText>(R.id.productSlNo).setText("SN4471")
        activity.findViewById<View>(R.id.bgPhotoHolder).performClick()
        pickFile(activity, 150_000)
        activity.findViewById<View>(R.id.actionSubmit).performClick()
        // The feedback number 1 from the server appears in this dialog and again as "#1" in the
        // history row.
        waitFor { latestDialogText() == "Thank you, your feedback is registered as #1" }
        val feedback = server.records(102, "feedback").single()
        assertEquals("Customer service", feedback["subject"].asString)
        assertEquals("SN4471", feedback["serial_number"].asString)
        assertEquals(listOf("file0" to 150_000), server.uploads.map { it.field to it.size })

        pickMenu(activity, R.string.menu_feedback_history)
        waitFor { rows(activity.findViewById(R.id.orderCustomerList)).isNotEmpty() }
        val row = rows(activity.findViewById(R.id.orderCustomerList)).single()
        assertEquals("#1", row.findViewById<TextView>(R.id.name).text)
        assertEquals("Customer service", row.findViewById<TextView>(R.id.divisionName).text)
    }
}
