/*
 * Data class wrapping one AMapLocation; equals, hashCode and toString derive from it.
 */
package com.dorrirel.core.bus

import com.amap.api.location.AMapLocation

data class LocatedEvent(val location: AMapLocation)
