/*
 * Holds a subscriber's email, first name and last name, set once by the constructor and read only
 * through getters.
 */
package com.dalvilix.app.lockscreen.ios10.main.model;

/**
 * The user sent to the mailing list by SubscribeRunnable.
 */
public class SubscribeModel {

    private String email;
    private String firstName;
    private String lastName;

    /**
     * No value is checked here, so null or empty fields pass through as given.
     */
    public SubscribeModel(String email, String firstName, String lastName) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
