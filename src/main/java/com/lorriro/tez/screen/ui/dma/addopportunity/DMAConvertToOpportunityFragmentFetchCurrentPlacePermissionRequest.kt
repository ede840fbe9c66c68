/*
 * Wraps the fragment as a PermissionRequest for the location rationale: proceed asks the system
 * for fine location again, and cancel reports a denial.
 */
package com.lorriro.tez.screen.ui.dma.addopportunity

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class DMAConvertToOpportunityFragmentFetchCurrentPlacePermissionRequest(target: DMAConvertToOpportunityFragment) : PermissionRequest  {
	private val weakTarget: WeakReference<DMAConvertToOpportunityFragment> = WeakReference(target)

	override fun proceed() {
		// The fragment is held weakly so it can still be collected; once it is gone, both proceed
		// and cancel return without doing anything.
		val target = weakTarget.get() ?: return
		target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
	}

	override fun cancel() {
		val target = weakTarget.get() ?: return
		target.onLocationDenied()
	}
}
