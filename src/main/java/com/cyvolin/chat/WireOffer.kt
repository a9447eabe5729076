/*
 * Suspends while collecting SocketMgr.callOffer, passing each value to OfferCollector.
 */
package com.cyvolin.chat

internal suspend fun wireOffer() {
    SocketMgr.callOffer.collect(OfferCollector)
}
