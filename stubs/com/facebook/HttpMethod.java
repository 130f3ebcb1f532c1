/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
