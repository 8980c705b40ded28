/*
 * When invoked, calls cancel on the handler's activity with fixed arguments false, false, null,
 * true.
 */
package io.gallafen.android.client.activities

class MarkerCancelAction(
    private val handler: MarkerButtonHandler
) : Function0<Unit> {
    override fun invoke() {
        handler.activity.cancel(false, false, null, true)
    }
}
