/*
 * Stand-in for the Gemius audience SDK's settings (see com.gemius.sdk.Config); sends nothing.
 */
package com.gemius.sdk.audience;

public class AudienceConfig {
    private static final AudienceConfig SINGLETON = new AudienceConfig();

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public void setHitCollectorHost(String host) {
    }

    public void setScriptIdentifier(String identifier) {
    }
}
