/*
 * One track point: latitude, longitude, altitude and time.
 */
package com.lormevik.dogagunlugu.data

class PPoint(val lat: Double, val lng: Double, val alt: Double, val ts: Long)
