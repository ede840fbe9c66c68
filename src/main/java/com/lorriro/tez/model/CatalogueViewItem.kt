/*
 * Carries one Int for a catalogue cover image and has no JSON mapping.
 */
package com.lorriro.tez.model

data class CatalogueViewItem (
    val catalogueCoverImage: Int
)
