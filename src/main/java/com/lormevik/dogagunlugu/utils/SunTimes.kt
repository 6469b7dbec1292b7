package com.lormevik.dogagunlugu.utils

/**
 * Gün doğumu ve gün batımı zaman damgaları (ms); bilinmiyorsa null.
 */
data class SunTimes(val sunrise: Long?, val sunset: Long?)
