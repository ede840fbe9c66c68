/*
 * One section entry: a name, an Int icon and a mutable selected flag.
 */
package com.lorriro.tez.model

data class CustomerSectionItem(
    val sectionName: String,
    val sectionIcon:Int,
    var selected: Boolean)
