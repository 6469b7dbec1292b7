package com.lormevik.dogagunlugu.data

// Medya türü.
enum class MediaKind { IMAGE, VIDEO, OTHER }
