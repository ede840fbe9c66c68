/*
 * Provides the store screen's view model; its onDestroy override does nothing when called.
 */
package com.lorriro.tez.screen.ui.isd.store

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import com.lorriro.tez.screen.base.BaseViewModel

class StoreViewModel(application: Application) : BaseViewModel(application) {
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {

    }
}
