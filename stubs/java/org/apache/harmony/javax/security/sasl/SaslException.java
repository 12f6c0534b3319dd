/*
 * Stand-in for Apache Harmony's SaslException, which the Android builds of Smack shipped and no
 * registry serves. Only what the app uses: an IOException, as its callers catch it beside one.
 */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {
    private static final long serialVersionUID = 1L;
}
