/*
 * Turns stored integers back into purchase states.
 */
package app.store.model;

/**
 * 아이템 구매 상태를 가져옵니다.
 *
 */

public class PurchaseStates {
    public enum PurchaseState {PURCHASED, CANCELED, REFUNDED;

        /**
         * Inverse of ordinal(); any out-of-range id, such as 3 or -1, becomes CANCELED.
         */
        public static PurchaseState valueOf(int id) {
            PurchaseState[] purchaseStates = PurchaseState.values();
            if (0 <= id && id < purchaseStates.length) {
                return purchaseStates[id];
            }
            return CANCELED;
        }
    }
}
