package com.lorriro.tez.screen.base

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import com.lorriro.tez.util.LocaleHelper
import com.lorriro.tez.util.PrefHelper

/**
 * abstract class for the ViewModel definition which populates the content for all screens
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Method called when lifecycle onDestroy
     */
    abstract fun onDestroy(lifecycleOwner: LifecycleOwner)

    /**
     * returns current locale context by wrapping with user selected language code
     */
    val localeWrapContext: Context
        get() = LocaleHelper.wrap(getApplication(), PrefHelper.getLanguageCode(getApplication())!!)

    /**
     * The same context, for the view models that ask for it as a call.
     */
    @JvmName("localeWrapContextOf")
    fun getLocaleWrapContext(): Context = localeWrapContext

    /**
     * The application, for the view models that read it as a property.
     */
    val application: Application
        @JvmName("applicationValue") get() = getApplication()
}
