/*
 * Stand-in for the Gemius audience SDK's event (see com.gemius.sdk.Config): sendEvent sends
 * nothing.
 */
package com.gemius.sdk.audience;

import android.content.Context;

public class AudienceEvent extends BaseEvent {
    public AudienceEvent(Context context) {
    }

    public void setScriptIdentifier(String identifier) {
    }

    public void setEventType(EventType type) {
    }

    public void addExtraParameter(String key, String value) {
    }

    public void sendEvent() {
    }
}
