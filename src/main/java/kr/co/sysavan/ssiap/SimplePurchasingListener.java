/*
 * Implements PurchasingListener with every callback throwing IllegalStateException, so any product
 * data, purchase, purchase update or user data response delivered to an instance ends in that
 * exception rather than being handled.
 */
package kr.co.sysavan.ssiap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Package-private, so only classes in kr.co.sysavan.ssiap can create it.
 */
class SimplePurchasingListener implements PurchasingListener {

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		throw new IllegalStateException("Not implemented");
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		throw new IllegalStateException("Not implemented");
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		throw new IllegalStateException("Not implemented");
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {
		throw new IllegalStateException("Not implemented");
	}

}
