package com.dorralio.livesafesdk.common;

/**
 * A person's first and last name.
 */
public final class Name {
    public String firstName;
    public String lastName;

    /**
     * Either part may be null; nothing is checked.
     */
    public Name(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
