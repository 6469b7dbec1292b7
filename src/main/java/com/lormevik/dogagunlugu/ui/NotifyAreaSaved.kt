package com.lormevik.dogagunlugu.ui

/** Alan kaydedildiğinde geri çağrıyı kaydedilen id ile çalıştırır. */
fun notifyAreaSaved(onSaved: (Int) -> Unit, id: Int) = onSaved.invoke(id)
