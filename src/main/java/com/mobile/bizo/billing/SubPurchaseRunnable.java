package com.mobile.bizo.billing;

/**
 * Delivers the combined in-app and subscription purchases to the query callback.
 */
class SubPurchaseRunnable implements Runnable {
	final SubPurchaseListener listener;

	SubPurchaseRunnable(SubPurchaseListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.listener.callback.onPurchasesReceived(listener.listener.purchases);
	}
}
