/*
 * Holds one address component's long and short names and its type tags.
 */
package io.gallafen.android.client.models

class Address_Components (val long_name: String, val short_name: String, val types: List<String>)
