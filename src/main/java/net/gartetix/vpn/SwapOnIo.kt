package net.gartetix.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A backend swap runs on the IO dispatcher so it never blocks the caller's thread. */
internal suspend inline fun swapOnIo(crossinline swap: suspend () -> Unit) =
    withContext(Dispatchers.IO) { swap() }
