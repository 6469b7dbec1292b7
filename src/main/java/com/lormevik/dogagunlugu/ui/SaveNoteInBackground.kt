package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.utils.WeatherSync

/** Notu WeatherSync ile doldurur; oluşan hatalar yutulur. */
suspend fun MapViewModel.saveNoteInBackground(id: Int) {
    // Any failure from fillNote is discarded, so the caller never sees it.
    runCatching { WeatherSync.fillNote(dao, id) }
}
