/*
 * Models one row of an expandable incentive list: a type code plus one payload, chosen by which
 * constructor runs.
 */
package com.lorriro.tez.model.isd

import com.lorriro.tez.model.CategoryTarget

class ExpandableIncentiveModel {
    /**
     * Codes meant for type; no constructor checks the value passed against them.
     */
    companion object {
        const val PARENT = 1
        const val CHILD_POSITION = 2
        const val CHILD_TARGET = 3
        const val CHILD_TITLE = 4

    }
    var isCloseShown = false
    var isExpanded = false
    var type: Int = 0

    /**
     * Only the payload set by the chosen constructor is initialized; reading another throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parentIncentive: Targets
    lateinit var child1Incentive: CategoryTarget
    lateinit var child2Incentive: PositionTarget

    constructor(
        isCloseShown: Boolean,
        isExpanded: Boolean,
        type: Int,
        parentIncentive: Targets
    ) {
        this.isCloseShown = isCloseShown
        this.isExpanded = isExpanded
        this.parentIncentive = parentIncentive
        this.type = type
    }

    /**
     * Both flags default to false, so callers may pass only type and payload; the payload's class
     * picks this overload or the next.
     */
    constructor(
        isCloseShown: Boolean = false,
        isExpanded: Boolean = false,
        type: Int,
        child1Incentive: CategoryTarget
    ) {
        this.isCloseShown = isCloseShown
        this.isExpanded = isExpanded
        this.type = type
        this.child1Incentive = child1Incentive
    }

    constructor(
        isCloseShown: Boolean = false,
        isExpanded: Boolean = false,
        type: Int,
        child2Incentive: PositionTarget
    ) {
        this.isCloseShown = isCloseShown
        this.isExpanded = isExpanded
        this.type = type
        this.child2Incentive = child2Incentive
    }

}
