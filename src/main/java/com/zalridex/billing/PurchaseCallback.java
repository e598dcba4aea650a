/*
 * Reacts to store purchase events for one offer. A purchase marks the offer owned as confirmed by
 * the server, notifies the offer's listeners with the stored context, and then reports the product
 * id to the registry listener as added. A refund only asks for ownership and reports the id as
 * removed.
 */
package com.zalridex.billing;

import android.content.Context;

public final class PurchaseCallback implements PaymentSystem.PurchaseListener {
    final ItemRegistry registry;
    final Offer offer;
    final Context context;
    final ItemRegistry.Listener listener;


    public PurchaseCallback(ItemRegistry registry, Offer offer, Context context, ItemRegistry.Listener listener) {
        this.registry = registry;
        this.offer = offer;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void onPurchased(PaymentSystem paymentSystem, String productId) {
        paymentSystem.getOwnership(productId);
        offer.setOwned(true, Offer.Source.SERVER);
        offer.notifyListeners(this.context);
        this.listener.onAdded(productId);
    }

    @Override
    public final void onRefunded(PaymentSystem paymentSystem, String productId) {
        // A refund leaves the offer's owned flag unchanged here; only the listener is told.
        paymentSystem.getOwnership(productId);
        this.listener.onRemoved(productId);
    }
}
