package com.melvarex.events;

/**
 * A new push registration token has been delivered.
 */
public class PushTokenRefreshedEvent {
    private String token;

    public PushTokenRefreshedEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
