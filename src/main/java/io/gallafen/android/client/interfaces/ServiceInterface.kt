/*
 * Declares an asynchronous POST whose nullable JSON result reaches a callback.
 */
package io.gallafen.android.client.interfaces

import org.json.JSONObject

interface ServiceInterface {
    fun post(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit)
}
