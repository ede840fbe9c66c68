/*
 * Lists two measures, quantity and value, each with a label string.
 */
package com.lorriro.tez.screen.ui.isd.dashboard.targetachievement

enum class PerformanceFilter(val type: String) {
    QUANTITY("Quantity"), VALUE("Value")
}
