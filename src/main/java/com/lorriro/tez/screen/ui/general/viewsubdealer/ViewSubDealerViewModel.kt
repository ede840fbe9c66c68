/*
 * Empty ViewModel obtained by ViewSubDealerFragment in onCreate; holds no state.
 */
package com.lorriro.tez.screen.ui.general.viewsubdealer

import androidx.lifecycle.ViewModel

class ViewSubDealerViewModel : ViewModel() {
}
