/*
 * Holds one mutable car color string, with data-class equality and copying.
 */
package io.gallafen.android.client.models

data class KeyValue(var car_color: String)
