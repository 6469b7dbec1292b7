/*
 * Suspend callable that asks the view model to refresh weather for the note with the marker's id.
 */
package com.lormevik.dogagunlugu.ui.screens

import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.ui.MapViewModel

internal class RefreshNoteWeatherAction(
    private val vm: MapViewModel,
    private val marker: MarkerEntity
) { suspend operator fun invoke() = vm.refreshNoteWeather(marker.id) }
