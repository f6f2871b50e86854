/*
 * Orders Leasers by ascending neighbor count, with a null list counting as zero.
 */
package com.dorrirel.timelessee.home

import com.dorrirel.core.model.Leaser

internal object NeighborCountComparator : Comparator<Leaser> {

    override fun compare(lhs: Leaser, rhs: Leaser): Int {
        return (lhs.neighbors?.size ?: 0) - (rhs.neighbors?.size ?: 0)
    }
}
