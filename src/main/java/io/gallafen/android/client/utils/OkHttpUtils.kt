/*
 * Cancels each OkHttp call whose request tag equals the given string, checking the dispatcher's
 * queued calls first and then its running ones.
 */
package io.gallafen.android.client.utils

import okhttp3.OkHttpClient

object OkHttpUtils {

    @JvmName("cancelCallWithTag")
    fun cancelCallWithTag(client: OkHttpClient, tag: String) {
        for (calls in client.dispatcher().queuedCalls()) {
            // A request with no tag never matches the string.
            if (calls.request().tag() == tag) {
                calls.cancel()
            }
        }

        for (calls in client.dispatcher().runningCalls()) {
            if (calls.request().tag() == tag) {
                calls.cancel()
            }
        }
    }

}
