/*
 * Stand-in for the Facebook SDK's Session: Facebook login is a sign-in service that is not rebuilt
 * here. Opening a session signs in at once with a token made here and calls the callback; the
 * token is what the app's server sees. Only the members that the project calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        accessToken = UUID.randomUUID().toString();
        state = SessionState.OPENED;
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }
}
