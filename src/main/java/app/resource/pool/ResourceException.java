/*
 * Unchecked exception, created either with no message or with a message that may be null.
 */
package app.resource.pool;

import javax.annotation.CheckForNull;

public final class ResourceException extends RuntimeException {

    public ResourceException() {
        super();
    }

    public ResourceException(@CheckForNull String msg) {
        super(msg);
    }
}
