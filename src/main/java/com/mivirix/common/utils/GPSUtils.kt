/*
 * Finds the device's last known location, trying the GPS provider first and then the network
 * provider, and turns the stored coordinates into a country and city string. The longitude and
 * latitude are captured once, when the object is first used, from getLocation; later calls to
 * getLocation return a fresh fix but do not update them. getLongitude, getLatitude and getAddress
 * all read that first snapshot. Every path needs CommonInitImpl.context to be set before the
 * object is touched, and needs fine or coarse location permission for any provider read.
 */
package com.mivirix.common.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.core.app.ActivityCompat

import com.mivirix.common.init.CommonInitImpl

import java.io.IOException

object GPSUtils {
    /**
     * Stays 0.0 when no fix was available at first use, so 0.0 means either no fix or a real zero
     * coordinate.
     */
    private var longitude: Double = 0.0//经度
    private var latitude: Double = 0.0// 纬度

    /**
     * Registered only for the short span between requestLocationUpdates and removeUpdates in
     * getLocationByNetwork.
     */
    private val mLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {

        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }

        override fun onProviderEnabled(provider: String) {

        }

        override fun onProviderDisabled(provider: String) {

        }
    }

    /**
     * Runs once, on first access to GPSUtils; each of the two lines queries the providers again,
     * and the values are never refreshed afterwards.
     */
    init {
        longitude = getLocation()?.longitude ?: 0.0
        latitude = getLocation()?.latitude ?: 0.0
    }

    //获取位置信息
    fun getLocation(): Location? {
        var location: Location? = null
        try {
            // Returns null before any provider lookup if the context is not yet set.
            val context = CommonInitImpl.context ?: return null
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS on: read the GPS fix when fine permission is held, else or if empty use the
            // network. GPS off: network only.
            when {
                //1.判断GPS是否开启
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> {
                    // With neither permission the method returns null at once; holding only coarse
                    // passes this check but skips the GPS read below.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    // GPS can be on and still have no last fix, or only coarse permission may be
                    // held. In that case the network provider is tried.
                    if (location == null) location = getLocationByNetwork()//2.GPS显示未获取到定位信息时，用网络定位
                }
                else -> {//3.GPS未开启时，直接用网络定位就行了
                    location = getLocationByNetwork()
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a SecurityException from a provider, is printed and whatever
            // location was found so far, possibly null, is returned.
            e.printStackTrace()
        }

        return location
    }

    fun isLocationProviderEnabled(): Boolean {
        // True if either GPS or network provider is on; throws if CommonInitImpl.context is null.
        val locationManager = CommonInitImpl.context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun getLongitude(): Double {
        return longitude
    }

    fun getLatitude(): Double {
        return latitude
    }

    /**
     * Reverse geocodes the stored snapshot, not a new fix, asking for at most one result; returns
     * "" on IOException or no match. One Address with countryName "X" and locality "Y" gives
     * "X-Y"; a null field is concatenated as the text "null".
     */
    fun getAddress(): String {
        val geocoder = Geocoder(CommonInitImpl.context)
        var addresses: List<Address>? = null
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val sb = StringBuilder("")
        if (addresses != null && addresses.size > 0) {
            val len = addresses.size
            for (i in 0 until len) {
                val add = addresses[i] as Address
                sb.append(add.countryName + "-" + add.locality)
            }
        }
        return sb.toString()
    }

    private fun getLocationByNetwork(): Location? {
        // Callers reach this only from getLocation after its context check, so the assertion holds
        // there.
        val context = CommonInitImpl.context!!
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var location: Location? = null
        try {
            // With the network provider off, no branch runs and null is returned.
            when {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
                    // Asks for network updates at most every 1000 ms, with no minimum distance,
                    // reads the last known network fix, and then stops the updates.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, mLocationListener)
                    // The read does not wait for the listener, so the result is the provider's
                    // cached fix, or null if it has none.
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    locationManager.removeUpdates(mLocationListener)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return location
    }
}
