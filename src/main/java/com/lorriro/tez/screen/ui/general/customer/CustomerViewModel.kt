/*
 * Declares an empty ViewModel with no state, obtained by CustomerFragment.
 */
package com.lorriro.tez.screen.ui.general.customer

import androidx.lifecycle.ViewModel

class CustomerViewModel : ViewModel()
