/*
 * Empty ViewModel obtained by WebViewFragment in onCreate; holds no state.
 */
package com.lorriro.tez.screen.ui.general.viewcatalogue

import androidx.lifecycle.ViewModel

class WebViewViewModel : ViewModel() {
}
