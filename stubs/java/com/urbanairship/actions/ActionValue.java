/*
 * Stand-in for Urban Airship's com.urbanairship.actions.ActionValue (push service SDK, not served
 * by any registry): the value an action runs with.
 */
package com.urbanairship.actions;

public class ActionValue {

    private final String value;

    ActionValue(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }
}
