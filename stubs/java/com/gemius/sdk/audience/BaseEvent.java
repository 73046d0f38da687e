/*
 * Stand-in for the Gemius audience SDK's event base (see com.gemius.sdk.Config).
 */
package com.gemius.sdk.audience;

public class BaseEvent {
    public enum EventType {
        FULL_PAGEVIEW
    }
}
