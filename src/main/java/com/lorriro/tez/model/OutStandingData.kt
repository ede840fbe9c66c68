/*
 * Holds an id plus eight nullable string columns with no defaults, so all nine constructor
 * arguments must be given.
 */
package com.lorriro.tez.model

data class OutStandingData (
    var id : String?,
    var data1 : String?, 
    var data2 : String?,
    var data3 : String?, 
    var data4 : String?, 
    var data5 : String?, 
    var data6 : String?, 
    var data7 : String?, 
    var data8 : String?

)
