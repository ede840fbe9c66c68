/*
 * Base activity that gives every screen shared helpers: dialogs that report button presses to an
 * ActionCallback as "ACTION_POSITIVE" or "ACTION_NEGATIVE", one reusable loading dialog, keyboard
 * hiding, toolbar and action-icon setup, and fragment hosting. The locale comes from the saved
 * language code and is applied in attachBaseContext, before any resources are read. The loading
 * dialog lives in alertDialog, which showLoading and hideLoading share. The toolbar and action
 * helpers find views by id, so they work only after setContentView, for example through
 * setFragment, has set a layout that holds those ids.
 */
package com.lorriro.tez.screen.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.util.LocaleHelper
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView
import java.util.Locale

/**
 * base activity class which is extended by all classes of activity type to provide common
 * helpers for dialogs, loading indicator, keyboard, locale and toolbar handling.
 */
@SuppressLint("Registered")
open class TezActivity : AppCompatActivity() {

    /**
     * Built lazily by the first showLoading and then reused, so it is null until loading is first
     * shown.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Titled with the app name; OK only closes the dialog and reports nothing back.
     */
    protected fun showAlertMessage(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * The dialog cannot be cancelled, so the buttons are the only way to close it. Each button
     * reads the field at the moment it is pressed and hands that value to callBack after
     * dismissing.
     */
    @SuppressLint("InflateParams")
    fun showAlertInputDialog(
        title: String = getString(R.string.app_name), hint: String?, message: String?,
        editable: Boolean, positiveButton: String = getString(R.string.common_ok), negativeButton: String? = null,
        callBack: ActionCallback? = null, isNumber: Boolean = false, maxLength: Int? = null
    ) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.layout_dialog_input, null)
        builder.setView(view)
        builder.setCancelable(false)
        view.findViewById<TezTextView>(R.id.dialogTitle).text = title
        // With editable false the field still shows message but cannot take focus, clicks or a
        // cursor, so it acts as a read-only display.
        view.findViewById<TezTextInputEditText>(R.id.dialogContent).isFocusable = editable
        view.findViewById<TezTextInputEditText>(R.id.dialogContent).isClickable = editable
        view.findViewById<TezTextInputEditText>(R.id.dialogContent).isCursorVisible = editable
        view.findViewById<TextInputLayout>(R.id.dialogContentWrapper).hint = hint
        view.findViewById<TezTextInputEditText>(R.id.dialogContent).setText(message);

        // Replaces the whole input type, so the field accepts digits only.
        if (isNumber)
            view.findViewById<TezTextInputEditText>(R.id.dialogContent).inputType = InputType.TYPE_CLASS_NUMBER

        // A null maxLength leaves the filters as they were; otherwise every existing filter is
        // replaced by one length cap, e.g. 11 limits input to 11 characters.
        maxLength?.let {
            view.findViewById<TezTextInputEditText>(R.id.dialogContent).filters = arrayOf(InputFilter.LengthFilter(it))
        }

        builder.setPositiveButton(positiveButton) { dialog, _ ->
            dialog.dismiss()
            callBack?.onActionPerformed(
                "ACTION_POSITIVE",
                view.findViewById<TezTextInputEditText>(R.id.dialogContent).nullOrValue()
            )
        }

        // When negativeButton is null no second button is added, and the positive button becomes
        // the only way out.
        negativeButton?.let {
            builder.setNegativeButton(it) { dialog, _ ->
                dialog.dismiss()
                callBack?.onActionPerformed(
                    "ACTION_NEGATIVE",
                    view.findViewById<TezTextInputEditText>(R.id.dialogContent).nullOrValue()
                )
            }
        }

        builder.show()

    }

    /**
     * Two-button confirm; the callback gets the action name without a value.
     */
    protected fun showAlertMessageConfirm(
        title: String?, message: String,
        positiveButton: String, negativeButton: String, cancellable: Boolean,
        callBack: ActionCallback
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(positiveButton) { dialog, _ ->
            dialog.dismiss()
            callBack.onActionPerformed("ACTION_POSITIVE")
        }
        builder.setNegativeButton(negativeButton) { dialog, _ ->
            dialog.dismiss()
            callBack.onActionPerformed("ACTION_NEGATIVE")
        }
        // cancellable is applied to the shown dialog. When false, back presses and outside touches
        // are ignored, so the user must pick a button. When true, cancelling that way reports
        // nothing to callBack.
        val dialog = builder.show()
        dialog.setCancelable(cancellable)
        dialog.setCanceledOnTouchOutside(cancellable)
    }

    /**
     * One-button form of the confirm dialog above.
     */
    protected fun showAlertMessageConfirm(
        title: String?, message: String,
        positiveButton: String, cancellable: Boolean, callBack: ActionCallback
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(positiveButton) { dialog, _ ->
            dialog.dismiss()
            callBack.onActionPerformed("ACTION_POSITIVE")
        }
        val dialog = builder.show()
        dialog.setCancelable(cancellable)
        dialog.setCanceledOnTouchOutside(cancellable)
    }


    protected fun showLoading() {
        // The isLoading check keeps a dialog that is already showing from being shown again. The
        // dialog cannot be cancelled, so only hideLoading closes it.
        if (!isLoading()) {
            if (alertDialog == null) {
                val builder = AlertDialog.Builder(this, R.style.ProgressLoadingTheme)
                builder.setView(R.layout.layout_loading)
                builder.setCancelable(false)
                alertDialog = builder.create()
            }
            alertDialog?.show()
        }
    }

    private fun isLoading() =
        alertDialog != null && alertDialog!!.isShowing

    /**
     * Dismisses but keeps the instance for the next showLoading; does nothing when no loader is
     * showing.
     */
    protected fun hideLoading() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
    }

    //To hide the keyboard from the current view.
    fun hideKeyboard(activity: Activity) {
        // Works on the activity passed in, which need not be this one.
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Runs before onCreate, so every resource lookup in the activity uses the wrapped locale;
        // a null newBase throws here.
        super.attachBaseContext(getTezContext(newBase!!))
    }

    /**
     * The stored code goes through Locale and back out as its language, which lowercases it, e.g.
     * "EN" becomes "en"; a null code throws in the Locale constructor.
     */
    private fun getTezContext(currentContext: Context): Context {
        val languageCode = PrefHelper.getLanguageCode(currentContext)
        val locale = Locale(languageCode)
        return LocaleHelper.wrap(
            currentContext,
            locale.language
        )
    }

    /**
     * Shows the screen's fragment in the shared activity layout; a recreated activity keeps the
     * fragment the system restored.
     */
    protected fun setFragment(savedInstanceState: Bundle?, fragment: () -> Fragment) {
        // The layout is set on every creation so that the fragment the system restores has
        // fragmentContainer to attach to again.
        setContentView(R.layout.activity_container)
        if (savedInstanceState == null) {
            // The factory runs only on a fresh start, and commitNow makes the fragment's views
            // exist before this method returns.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment()).commitNow()
        }
    }

    /**
     * Each shorter form passes a null subtitle to the three-argument form.
     */
    protected fun enableHomeUp(@StringRes title: Int) {
        enableHomeUp(getString(title), null)
    }

    protected fun enableHomeUp(title: String?) {
        enableHomeUp(title, null)
    }

    protected fun enableHomeUp(title: String?, subTitle: String?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The built-in title is turned off and the text goes into toolbarTitle instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TezTextView>(R.id.toolbarTitle).text = title
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_home_up)
        // A null subtitle leaves toolbarSubTitle as it was, so one shown earlier stays visible.
        if (subTitle != null) {
            findViewById<TezTextView>(R.id.toolbarSubTitle).text = subTitle
            findViewById<TezTextView>(R.id.toolbarSubTitle).visibility = View.VISIBLE
        }

        // Going up finishes the activity, running its exit transition if it has one.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            supportFinishAfterTransition()
        }
    }

    protected fun setEndActionButtonImageResource(
        @DrawableRes resourceId: Int,
        @ColorRes tintColor: Int = -1
    ) {
        findViewById<RelativeLayout>(R.id.actionEndLayout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.actionEnd).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.actionEnd).setImageResource(resourceId)
        // -1 marks "no tint", so the drawable keeps its own colours; any other value is resolved
        // as a colour resource.
        if (tintColor != -1) {
            ImageViewCompat.setImageTintList(
                findViewById<ImageView>(R.id.actionEnd),
                ColorStateList.valueOf(ContextCompat.getColor(this, tintColor))
            )
        }
    }
    protected fun showVGLogo(b:Boolean) {
         if (b){
             findViewById<ImageView>(R.id.isdLogo2).visibility = View.VISIBLE
         }else{
             // GONE rather than INVISIBLE, so the logo takes no space when hidden.
             findViewById<ImageView>(R.id.isdLogo2).visibility = View.GONE

         }

    }
    protected fun setStartActionButtonImageResource(
        @DrawableRes resourceId: Int,
        @ColorRes tintColor: Int = -1
    ) {
        // Shows the actionEndLayout container together with the start icon.
        findViewById<RelativeLayout>(R.id.actionEndLayout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.actionStart).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.actionStart).setImageResource(resourceId)
        if (tintColor != -1) {
            ImageViewCompat.setImageTintList(
                findViewById<ImageView>(R.id.actionStart),
                ColorStateList.valueOf(ContextCompat.getColor(this, tintColor))
            )
        }
    }


    /**
     * Sets the end icon and returns its view so the caller can attach listeners. The icon's own
     * visibility is not changed, so it stays as the layout or earlier calls left it.
     */
    protected fun getActionButtonImage(
        @DrawableRes resourceId: Int
    ) : ImageView {
        findViewById<RelativeLayout>(R.id.actionEndLayout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.actionEnd).setImageResource(resourceId)
        return  findViewById<ImageView>(R.id.actionEnd)
    }

}
