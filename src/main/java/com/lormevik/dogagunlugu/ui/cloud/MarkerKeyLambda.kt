package com.lormevik.dogagunlugu.ui.cloud

/** İşaret listesinin key lambda'sını indeksteki öğeye uygular. */
internal class MarkerKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
