package com.lormevik.dogagunlugu.data

/** İçe aktarım çakışma stratejisi. */
enum class ConflictStrategy { OVERWRITE, COPY, SKIP }
