package com.lanrotix.vaginalhealth

object Constants {
    //Global geo location values
    private var _LATITUDE: Double = 0.0
    var LATITUDE: Double
        get() = this._LATITUDE
        set(Latitude) {
            this._LATITUDE = Latitude
        }

    private var _LONGITUDE: Double = 0.0
    var LONGITUDE: Double
        get() = this._LONGITUDE
        set(Longitude) {
            this._LONGITUDE = Longitude
        }

    private var _CITY: String = ""
    var CITY: String
        get() = this._CITY
        set(City) {
            this._CITY = City
        }

    private var _CONTINENT: String = ""
    var CONTINENT: String
        get() = this._CONTINENT
        set(Continent) {
            this._CONTINENT = Continent
        }

    private var _COUNTRY: String = ""
    var COUNTRY: String
        get() = this._COUNTRY
        set(Country) {
            this._COUNTRY = Country
        }

    private var _CURRENCY: String = ""
    var CURRENCY: String
        get() = this._CURRENCY
        set(Currency) {
            this._CURRENCY = Currency
        }

    private var _IP: String = ""
    var IP: String
        get() = this._IP
        set(Ip) {
            this._IP = Ip
        }

    private var _ISP: String = ""
    var ISP: String
        get() = this._ISP
        set(Isp) {
            this._ISP = Isp
        }

    private var _REGION: String = ""
    var REGION: String
        get() = this._REGION
        set(Region) {
            this._REGION = Region
        }

    private var _TIMEZONE: String = ""
    var TIMEZONE: String
        get() = this._TIMEZONE
        set(Timezone) {
            this._TIMEZONE = Timezone
        }

    private var _ZIP: String = ""
    var ZIP: String
        get() = this._ZIP
        set(Zip) {
            this._ZIP = Zip
        }
}
