/*
 * Lets ViewModelProvider build ISDTargetViewModel with the Application it needs. It ignores
 * modelClass and always returns that type, hence the unchecked cast.
 */
package com.lorriro.tez.screen.ui.isd.dashboard.targetachievement

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ISDTargetViewModelFactory(val application: Application): ViewModelProvider.Factory{
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ISDTargetViewModel(application) as T
    }
}
