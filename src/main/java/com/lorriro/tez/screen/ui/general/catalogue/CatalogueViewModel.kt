/*
 * Empty view model that CatalogueFragment obtains in onCreate.
 */
package com.lorriro.tez.screen.ui.general.catalogue

import androidx.lifecycle.ViewModel

class CatalogueViewModel : ViewModel()
