/*
 * Stateless helpers used across the app: they open external activities (store page, browser, video
 * player, share chooser), check installed packages and connectivity, tint views, and parse and
 * compare date and time strings. Each function takes its Context or input as arguments and keeps
 * nothing between calls, so the calls can be made in any order. The date helpers build a new
 * SimpleDateFormat on every call. Most of them turn parse failures into a fallback result, but
 * getDuration and getTimeFromDateTime let ParseException escape to the caller. playVideo builds on
 * isYoutubeVideoUri and launchUrl.
 */
package com.lorriro.tez.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.ConfigurationCompat
import com.lorriro.tez.R
import com.lorriro.tez.model.AppSettings
import java.io.File
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object Util {

    @JvmStatic
    fun rateApplication(context: Context) {
        val uri = Uri.parse(
            "market://details?id=" + context.packageName
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as its own task entry beside the app.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        // A device with no handler for the market scheme throws ActivityNotFoundException, and the
        // catch then retries with the web store URL for the same package id, which a browser can
        // open.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        ("https://play.google.com/store/apps/details?id="
                                + context.packageName
                                )
                    )
                )
            )
        }
    }

    @JvmStatic
    fun launchUrl(context: Context, url: String?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            context.startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            // When no app can handle the URL, a localized warning toast is shown and the exception
            // goes no further.
            context.toast(context.getString(R.string.warning_no_browser))
        }
    }

    @JvmStatic
    fun hasIntentAvailable(packageId: String, context: Context): Boolean {
        val pm = context.packageManager
        var app_installed: Boolean
        // getPackageInfo throws NameNotFoundException for a package the lookup cannot find, so
        // true means the lookup succeeded; the GET_ACTIVITIES flag only widens what the returned
        // info contains.
        app_installed = try {
            pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return app_installed
    }

    @JvmStatic
    fun shareCatalogueIntent(activity: Activity, text: String, uri: String) {
        val i = Intent()
        i.action = Intent.ACTION_SEND
        // The shared body is the formatted catalogue string, filled with the app name and the
        // link, where each space in the link is replaced by %20 so the link stays one unbroken
        // token.
        i.putExtra(
            Intent.EXTRA_TEXT, activity.getString(
                R.string.content_share_catalogue_text, activity.getString(R.string.app_name),
                uri.replace(" ", "%20")
            )
        )
        i.putExtra(Intent.EXTRA_SUBJECT, text)
        i.type = "text/plain"
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Request code 1 routes the chooser's result back to this activity's onActivityResult.
        activity.startActivityForResult(
            Intent.createChooser(
                i,
                activity.getString(R.string.app_name)
            ), 1
        )
    }

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This only checks that some network is currently active; it does not test whether that
        // network reaches the internet.
        return cm.activeNetworkInfo != null
    }

    @JvmStatic
    private fun capitalize(line: String): String {
        return Character.toUpperCase(line[0]).toString() + line.substring(1)
    }

    @JvmStatic
    fun getCurrentCountry(context: Context): Locale {
        // Reads the system Resources configuration and returns the first, preferred locale from
        // its locale list.
        return ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    }

    @JvmStatic
    fun setBackgroundTint(context: Context, view: View, @ColorRes color: Int) {
        // The view must already have a background drawable. The color resource is resolved to a
        // color int first, because setTint takes a color value, not a resource id.
        DrawableCompat.setTint(view.background, ContextCompat.getColor(context, color))
    }


    @JvmStatic
    fun isUpdateAvailable(appSettings: AppSettings): Boolean {
        // The comparison is strict, so a stored version code of exactly 65 reports false.
        return (appSettings.appVersionCode > 65)
    }

    @JvmStatic
    fun playVideo(context: Context, url: String?) {
        // YouTube links go through launchUrl so a browser or app that handles them opens them; any
        // other URL is sent to a player typed as MP4, and if no player exists,
        // ActivityNotFoundException propagates from here.
        if (isYoutubeVideoUri(url)) {
            launchUrl(context, url)
        } else {
            val i = Intent(Intent.ACTION_VIEW)
            i.setDataAndType(Uri.parse(url), "video/mp4")
            context.startActivity(i)
        }
    }

    @JvmStatic
    fun isYoutubeVideoUri(url: String?): Boolean {
        val pattern = Pattern.compile("^(http(s)?://)?((w){3}.)?youtu(be|.be)?(\\.com)?/.+")
        val matcher = pattern.matcher(url)
        return matcher.matches()
    }

    @JvmStatic
    fun minLengthNumber(number: String): String {
        // Pads to at least ten digits, so "42" becomes 0000000042. Input that is not an Int, or is
        // outside Int range, formats as ten zeros, and longer numbers keep all their digits.
        val myFormatter = DecimalFormat("0000000000")
        return myFormatter.format(number.toIntOrNull() ?: 0)
    }

    @JvmStatic
    fun isDateBefore(startDate: String, endDate: String): Boolean {
        return try {
            // Both strings use dd-MM-yyyy. The result is true only when endDate is strictly
            // earlier than startDate; the same day, unparseable input or any other exception gives
            // false.
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            val strDate: Date = sdf.parse(endDate)
            strDate.before(sdf.parse(startDate))
        } catch (e: java.lang.Exception) {
            false
        }
    }

    @JvmStatic
    fun isTimeAfter(startTime: String, endTime: String): Boolean {
        return try {
            // The arguments are numeric strings parsed as floats, such as 9.5 and 17. The result
            // is true only when end is smaller than start, e.g. start 17 and end 9.5, and
            // non-numeric input gives false.
            val startTimeHrs = startTime.toFloat()
            val endTimeHrs = endTime.toFloat()
            endTimeHrs < startTimeHrs
        } catch (e: java.lang.Exception) {
            false
        }
    }

    @JvmStatic
    fun getDateDifference(lastUpdatedDate: String, currentDate: String) : Long {
        val dateFormat = SimpleDateFormat("dd MM yyyy")
        // Both strings use space-separated dd MM yyyy. Parsing in UTC keeps every day exactly 24
        // hours long, so a daylight-saving shift cannot make the truncating conversion below lose
        // a day.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var difference : Long = 0
        try {
            val mDate = dateFormat.parse(lastUpdatedDate)
            val cDate = dateFormat.parse(currentDate)
            val timeDifference: Long = cDate.time - mDate.time
            // TimeUnit truncates toward zero: values four days apart give 4, and reversed they
            // give -4. A parse failure leaves the result at 0 after printing the stack trace.
            val daysDiff: Long =
                TimeUnit.DAYS.convert(timeDifference, TimeUnit.MILLISECONDS)
            difference = daysDiff
        } catch (e: ParseException) {
            e.printStackTrace();
        }
        return difference
    }

    @JvmStatic
    fun getDuration(checkIn: String, checkOut: String) : String {
        val SDF = SimpleDateFormat("hh:mm:ss aa")
        // Both arguments are full yyyy-MM-dd HH:mm:ss timestamps reduced to their time of day, so
        // the dates are dropped and only the clock difference counts.
        val sTime = SDF.parse(getTimeFromDateTime(checkIn))
        val dTime =  SDF.parse(getTimeFromDateTime(checkOut))

        // Get msec from each, and subtract.
        val diff: Long = dTime.getTime() - sTime.getTime()
        // Hours wrap at 24 and minutes at 60, seconds are dropped and minutes are not zero-padded:
        // check-in 09:15:00 and check-out 17:50:30 differ by 8h35m30s and return 8:35, while a
        // difference of 8h05m returns 8:5.
        val diffMinutes: Int = (diff / (60 * 1000) % 60).toInt()
        val diffHours: Int = (diff / (60 * 60 * 1000) % 24).toInt()
        return "$diffHours:$diffMinutes"
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun getTimeFromDateTime(originalString : String) : String {
        val SDF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Turns a 24-hour timestamp into a 12-hour time carrying the default locale's am/pm
        // marker, lowercased, so a time of 17:45:30 becomes 05:45:30 pm. Unparseable input throws
        // ParseException.
        val SDF_TIME = SimpleDateFormat("hh:mm:ss aa")
        return SDF_TIME.format(SDF.parse(originalString)).toLowerCase()
    }


    @JvmStatic
    fun getFileSizeInMB(commonFile: File) : Long {
        // Integer division by 1024 twice truncates: a 1.5 MiB file gives 1, and anything under 1
        // MiB gives 0.
        return commonFile.length() / 1024 / 1024;
    }
}
