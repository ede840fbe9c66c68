/*
 * Pairs an optional id with an optional name, both defaulting to null.
 */
package com.lorriro.tez.model

data class SearchItem(
    var id: Int? = null,
    var name: String?= null
)
