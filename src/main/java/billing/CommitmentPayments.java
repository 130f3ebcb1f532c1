package billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommitmentPayments {

    // Reads both counts (the first one is required) but keeps neither.
    public CommitmentPayments(JSONObject commitmentPayments) throws JSONException{
        commitmentPayments.getInt ("commitmentPaymentsCount" );
        // optInt gives 0 when this count is absent, so only the first count can throw.
        commitmentPayments.optInt("subsequentCommitmentPaymentsCount" );
    }
}
