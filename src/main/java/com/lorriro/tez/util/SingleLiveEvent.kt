/*
 * Delivers each set value at most once. setValue raises a shared pending flag, and the observer
 * wrapper forwards a change only when it can clear that flag first.
 */
package com.lorriro.tez.util

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T : Any> : MutableLiveData<T>() {

    private val mPending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
      // With several observers, the first wrapper to clear the flag consumes the event and the
      // rest skip it.
      if (hasActiveObservers())
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        // Forward a value only once per setValue call
        super.observe(owner, Observer { t ->
            if (mPending.compareAndSet(true, false))
                observer.onChanged(t)
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        mPending.set(true)
        super.setValue(t)
    }

    @MainThread
    fun call() {
       // Sends null as a bare signal, which observers still receive because setValue raises the
       // pending flag.
       value = null
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
