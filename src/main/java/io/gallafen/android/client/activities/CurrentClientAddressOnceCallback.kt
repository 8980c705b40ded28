package io.gallafen.android.client.activities

import kotlin.jvm.internal.Ref

internal class CurrentClientAddressOnceCallback(private val calledBack: Ref.BooleanRef, private val callback: (Boolean) -> Unit) : (Boolean) -> Unit {
  override fun invoke(lat_longOk: Boolean) {
    // Only the first result is passed on to the callback.
    if (!calledBack.element) {
      // Flag is set before calling back, so a re-entrant call is ignored.
      calledBack.element = true
      if (lat_longOk) {
        callback(true)
      } else {
        callback(false)
      }
    }
  }
}
