/*
 * Formats and converts dates between the fixed patterns declared below. Calendar values go through
 * Android's DateFormat. Date strings are parsed with SimpleDateFormat, then either reformatted or
 * compared with the current time.
 */
package com.lorriro.tez.util

import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtil {
    //2020-04-10 18:17:22
    const val PATTERN_SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss"

    //2020-04-10
    const val PATTERN_SERVER_DATE = "yyyy-MM-dd"

    //dd-MM-yyyy 23-03-2020
    const val PATTERN_STANDARD = "dd-MM-yyyy"

    //dd-MM-yyyy hh24:mi:ss
    const val PATTERN_STANDARD_DATE_TIME = "dd-MM-yyyy HH:mm:ss"

    //MMM dd , yyyy  Jun 21 , 2019
    const val PATTERN_START_WITH_MONTH = "MMM dd , yyyy"

    //MMM dd, yyyy hh24:mi:ss
    const val PATTERN_START_WITH_MONTH_WITH_TIME = "MMM dd, yyyy HH:mm:ss"

    //yyyy
    const val PATTERN_YEAR = "yyyy"

    //MM : 01, 02, 03 .....
    const val PATTERN_MONTH_NUMBER = "MM"

    //MMM : Jan, Feb, Mar, Apr
    const val PATTERN_MONTH = "MMM"

    //MMMM January, February
    const val PATTERN_MONTH_FULL = "MMMM"

    //dd
    const val PATTERN_DAY_OF_MONTH = "dd"

    //EEEE : Monday, Tuesday ..
    const val PATTERN_DAY_OF_WEEK = "EEEE"

    // dd MM yyyy   23 10 2020
    const val PATTERN_LAST_UPDATED = "dd MM yyyy"

    // MMMM dd   April 09
    const val PATTERN_START_WITH_MONTH_NO_YEAR = "MMMM dd"

    // MMM dd   Apr 09
    const val PATTERN_START_WITH_MONTH_SHORT_NO_YEAR = "MMM dd"

    // dd/MM/yyyy
    const val PATTERN_START_WITH_DAY = "dd/MM/yyyy"

    // dd/MM/yyyy
    const val PATTERN_START_WITH_DAY_SLASH = "dd/MM/yyyy"

    @JvmStatic
    fun formatDate(pattern: String): String {
        // Formats the current moment, so passing PATTERN_YEAR gives the current four-digit year.
        val calendar = Calendar.getInstance(Locale.getDefault())
        return DateFormat.format(pattern, calendar).toString()
    }

    @JvmStatic
    fun formatDate(calendar: Calendar, pattern: String): String {
        return DateFormat.format(pattern, calendar).toString()
    }

    @JvmStatic
    fun convertedDate(inputPattern: String, outputPattern: String, stringDate: String): String {
        var date: Date?
        var convertedDate: String = ""
        // Empty input returns "" without parsing, while text that does not match inputPattern
        // throws a ParseException to the caller.
        if (stringDate != "") {
            // Locale.US fixes month and day names in English whatever the device locale, so
            // PATTERN_MONTH output looks like Jan.
            val inputFormat = SimpleDateFormat(inputPattern, Locale.US)
            val outputFormat = SimpleDateFormat(outputPattern, Locale.US)
            date = inputFormat.parse(stringDate)
            // For example, converting "2020-04-10" from PATTERN_SERVER_DATE to PATTERN_STANDARD
            // gives "10-04-2020".
            convertedDate = outputFormat.format(date)
        }
        return convertedDate
    }

    @JvmStatic
    fun getRelativeTimeSpanString(
        dateString: String?,
        format: String = PATTERN_SERVER_DATE_TIME
    ): String? {
        var spanString = dateString
        // Null or empty input skips parsing and is returned as it was given.
        if (!TextUtils.isEmpty(dateString)) {
            // Unlike convertedDate, this parse uses the device's default locale.
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            var date: Date? = null
            // A string in another format is returned unchanged, as null or empty input is.
            try {
                date = sdf.parse(dateString)
            } catch (e: ParseException) {
                e.printStackTrace()
                return spanString
            }
            // The time is measured against now with a one-second minimum unit, so a time three
            // minutes in the past gives text such as "3 minutes ago" in English.
            spanString = DateUtils.getRelativeTimeSpanString(
                date!!.time,
                System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS
            ).toString()
        }
        return spanString
    }
}
