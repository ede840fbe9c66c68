/*
 * Declares an empty ViewModel that ProspectFragment obtains but that holds no state.
 */
package com.lorriro.tez.screen.ui.general.prospect

import androidx.lifecycle.ViewModel

class ProspectViewModel : ViewModel() {

}
