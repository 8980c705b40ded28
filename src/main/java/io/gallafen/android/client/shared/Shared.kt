/*
 * Holds one app-wide Client, created empty and replaceable by any caller.
 */
package io.gallafen.android.client.shared

import io.gallafen.android.client.models.Client

class Shared {

    companion object {
        var currentClient: Client = Client()

    }

}
