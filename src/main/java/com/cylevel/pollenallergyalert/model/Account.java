/*
 * Holds an account's id, email, active flag and membership type string, with checks that match the
 * type against three fixed labels.
 */
package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;

public class Account implements Serializable {
    private static final long serialVersionUID = -2151448531335098856L;
    private static final String TYPE_SUBSCRIBER = "Subscriber";
    private static final String TYPE_MEMBER = "Member";
    public static final String TYPE_NEW = "New";

    private int id;
    private String email;
    private boolean active;
    private String membershipType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getEmail() {
        return email;
    }

    public void setMembershipType(String membershipType) {
        this.membershipType = membershipType;
    }

    public String getMembershipType() {
        return membershipType;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Each check compares exactly and case-sensitively, so a null or unrecognised membership type
     * makes all three return false.
     */
    public boolean isNew() {
        return TYPE_NEW.equals(membershipType);
    }

    public boolean isSubscriber() {
        return TYPE_SUBSCRIBER.equals(membershipType);
    }

    public boolean isMember() {
        return TYPE_MEMBER.equals(membershipType);
    }
}
