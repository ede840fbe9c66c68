/*
 * Holds a group name and installation status with a response code and message.
 */
package com.lorriro.tez.model.isd

data class ISDProductInstallation(
    var group_name: String = "",
    var installation_status: String = "",
    var statusCode: Int = 0,
    var statusMessage: String = ""
)
