/*
 * Carries a numeric response code and a debug message. The nested Builder collects both values and
 * copies them into a fresh instance on build.
 */
package billing;

import androidx.annotation.NonNull;

final public class BillingResult {


    public int responseCode;
    public String debugMessage;

    /**
     * The no-arg constructor leaves debugMessage null, so getDebugMessage returns null unless the
     * Builder or a direct field write sets it.
     */
    public BillingResult() {}

    @NonNull
    public static Builder newBuilder () {
        return new Builder();
    }

    @NonNull
    public String getDebugMessage(){
        return debugMessage;
    }

    public int getResponseCode () {
        return responseCode;
    }

    @NonNull
    @Override
    public String toString(){
        return "Response Code: "
                + responseCode
                + ", Debug Message: "
                + debugMessage;
    }

    public static class Builder{
        public int responseCode;
        /**
         * Defaults to empty, so a built result has a non-null message unless one is set
         * explicitly; responseCode defaults to 0.
         */
        public String debugMessage = "";

        public Builder() {}

        @NonNull
        public Builder setResponseCode (int theResponseCode){
            this.responseCode = theResponseCode;
            return this;
        }

        @NonNull
        public Builder setDebugMessage(@NonNull String theDebugMessage){
            this.debugMessage = theDebugMessage;
            return this;
        }

        @NonNull
        public BillingResult build(){
            // Each build makes a new instance, so later setter calls don't change results already
            // built.
            final BillingResult result = new BillingResult();
            result.responseCode = this.responseCode;
            result.debugMessage = this.debugMessage;

            return result;

        }




    }
}
