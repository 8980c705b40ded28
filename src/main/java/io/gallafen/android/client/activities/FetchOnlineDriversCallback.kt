/*
 * It passes the fetched driver list unchanged to the wrapped callback and adds no logic of its
 * own.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.models.Driver

internal class FetchOnlineDriversCallback(private val callback: (ArrayList<Driver>) -> Unit) : (ArrayList<Driver>) -> Unit {
  override fun invoke(drivers: ArrayList<Driver>) {
    callback(drivers)
  }
}
