/*
 * Immutable name and email pair, set once in the constructor and only read afterwards.
 */
package com.zalverel.object;

/**
 * The commenter's profile.
 */
public class User {

    private final String name;
    private final String email;

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
