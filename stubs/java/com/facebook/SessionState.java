/*
 * Stand-in for the Facebook SDK's SessionState: Facebook login is a sign-in service that is not
 * rebuilt here. Only the states that the project reads.
 */
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
