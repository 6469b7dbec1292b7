// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: style layers keep their source and the property values set on them, nothing is drawn.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** One layout or paint property, named as in the style specification. */
class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any?>()

    /**
     * Returns Layer, so a chain loses the subclass type. MapLibre's withProperties on LineLayer,
     * FillLayer and the rest returns that subclass.
     */
    fun withProperties(vararg values: PropertyValue<*>): Layer = apply {
        for (p in values) properties[p.name] = p.value
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)
class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId)

object Property {
    const val LINE_JOIN_ROUND = "round"
    const val LINE_CAP_ROUND = "round"
    const val ICON_ANCHOR_BOTTOM = "bottom"
    const val SYMBOL_PLACEMENT_LINE = "line"
}

object PropertyFactory {
    /**
     * Colour ints are stored as given. MapLibre's factory turns a colour int into an rgba string
     * before storing it.
     */
    fun circleColor(value: Int) = PropertyValue("circle-color", value)
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)

    fun fillColor(value: Int) = PropertyValue("fill-color", value)
    fun fillColor(value: Expression) = PropertyValue("fill-color", value)
    fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)

    fun lineColor(value: Int) = PropertyValue("line-color", value)
    fun lineColor(value: Expression) = PropertyValue("line-color", value)
    fun lineWidth(value: Float) = PropertyValue("line-width", value)
    fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    fun lineJoin(value: String) = PropertyValue("line-join", value)
    fun lineCap(value: String) = PropertyValue("line-cap", value)
    fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)

    fun iconImage(value: String) = PropertyValue("icon-image", value)
    fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    fun iconSize(value: Float) = PropertyValue("icon-size", value)
    fun iconSize(value: Expression) = PropertyValue("icon-size", value)
    fun iconRotate(value: Expression) = PropertyValue("icon-rotate", value)
    fun iconRotationAlignment(value: String) = PropertyValue("icon-rotation-alignment", value)
    fun iconOpacity(value: Expression) = PropertyValue("icon-opacity", value)
    fun symbolPlacement(value: String) = PropertyValue("symbol-placement", value)
    fun symbolSpacing(value: Float) = PropertyValue("symbol-spacing", value)

    fun textField(value: Expression) = PropertyValue("text-field", value)
    fun textSize(value: Float) = PropertyValue("text-size", value)
    fun textColor(value: Int) = PropertyValue("text-color", value)
    fun textColor(value: Expression) = PropertyValue("text-color", value)
    fun textHaloColor(value: Int) = PropertyValue("text-halo-color", value)
    fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
    fun textOffset(value: Array<Float>) = PropertyValue("text-offset", value)
    fun textAllowOverlap(value: Boolean) = PropertyValue("text-allow-overlap", value)
    fun textIgnorePlacement(value: Boolean) = PropertyValue("text-ignore-placement", value)

    fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    fun rasterResampling(value: String) = PropertyValue("raster-resampling", value)
    fun rasterFadeDuration(value: Float) = PropertyValue("raster-fade-duration", value)
}
