package com.lormevik.dogagunlugu.ui.map

/**
 * Harita altlık katmanı. Ad, SettingsRepository.mapStyle'da saklanır (varsayılan "LIBERTY"), bu
 * yüzden adlar değişmemeli. offlineCapable: vektör katmanlar bölge indirmeyle internetsiz çalışır;
 * resim karolu katmanlar (topoğrafik, uydu, hibrit) toplu indirmeye izin vermediği için çalışmaz.
 */
enum class MapStyleOption(val title: String, val offlineCapable: Boolean) {
    LIBERTY("Detaylı", true),      // OpenFreeMap liberty
    TOPO("Topoğrafik", false),     // OpenTopoMap
    SATELLITE("Uydu", false),
    HYBRID("Hibrit", false),
    BRIGHT("Canlı", true),         // OpenFreeMap bright
    POSITRON("Sade", true),        // OpenFreeMap positron
    VOYAGER("CARTO", true),        // CARTO Voyager
    DARK("Gece", true),            // CARTO Dark Matter
}
