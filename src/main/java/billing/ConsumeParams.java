package billing;

import androidx.annotation.NonNull;

/**
 * Consume Params to use while consume a purchase
 */
final public class ConsumeParams {
    public String purchaseToken;
    /**
     * Objects made here skip the Builder check, so their purchaseToken stays null.
     */
    public ConsumeParams() {}

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Purchase token value (to be consumed) associated with a purchase
     */
    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        public String purchaseToken;

        public Builder() {}

        /**
         * Purchase token (to be consumed) for the operation
         */
        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public ConsumeParams build() {
            // Only null is rejected. An empty token passes and reaches the consume call unchanged.
            if (purchaseToken == null)
                throw new IllegalArgumentException("Purchase token must be set");

            final ConsumeParams consumeParams = new ConsumeParams();
            consumeParams.purchaseToken = purchaseToken;
            return consumeParams;
        }
    }
}
