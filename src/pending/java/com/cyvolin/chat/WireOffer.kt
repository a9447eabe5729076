package com.cyvolin.chat

private suspend fun wireOffer() {
    // Suspends until callOffer completes or the calling coroutine is cancelled.
    SocketMgr.callOffer.collect(OfferCollector)
}
