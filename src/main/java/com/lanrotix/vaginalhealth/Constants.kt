/*
 * Holds process-wide mutable geolocation values that the subscription activity fills from its
 * lookup and later reads when saving.
 */
package com.lanrotix.vaginalhealth

object Constants {
    //Global geo location values
    var LATITUDE: Double = 0.0
    var LONGITUDE: Double = 0.0
    var CITY: String = ""
    var CONTINENT: String = ""
    var COUNTRY: String = ""
    var CURRENCY: String = ""
    var IP: String = ""
    var ISP: String = ""
    var REGION: String = ""
    var TIMEZONE: String = ""
    var ZIP: String = ""
}
