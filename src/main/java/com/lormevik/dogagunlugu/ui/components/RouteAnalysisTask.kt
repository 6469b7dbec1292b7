/*
 * Packs a route point list into a suspending block that returns RouteAnalysis.analyze of those
 * points.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.utils.RouteAnalysis
import kotlinx.coroutines.CoroutineScope

internal class RouteAnalysisTask(
    private val pts: List<RoutePointEntity>
) : suspend (CoroutineScope) -> RouteAnalysis {
    /**
     * The received scope is not consulted; the list is read only when the block runs.
     */
    override suspend fun invoke(scope: CoroutineScope): RouteAnalysis {
        return RouteAnalysis.analyze(pts)
    }
}
