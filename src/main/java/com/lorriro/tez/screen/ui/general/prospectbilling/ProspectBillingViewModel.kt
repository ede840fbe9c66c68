package com.lorriro.tez.screen.ui.general.prospectbilling

/**
 * Declares an empty class with no properties or methods.
 */
class ProspectBillingViewModel
