/*
 * Home menu entry data: title, image id, colour and an optional subtitle.
 */
package com.lorriro.tez.model

data class HomeMenuItem(val title: String, val imageId: Int, val titleColor: Int, val subTitle: String?) {
    /**
     * The three-argument form leaves subTitle null.
     */
    constructor(title: String, imageId: Int, titleColor: Int) : this(title, imageId, titleColor, null)
}
