// Stand-in for the Fetch2 download library (com.tonyodev.fetch2core.Func), written from this app's
// callers: a callback that receives one result, usable as a Kotlin lambda.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}
