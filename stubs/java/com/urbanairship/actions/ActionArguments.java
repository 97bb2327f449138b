/*
 * Stand-in for Urban Airship's com.urbanairship.actions.ActionArguments (push service SDK, not
 * served by any registry): the situation and value an action runs with.
 */
package com.urbanairship.actions;

public class ActionArguments {

    private final int situation;
    private final ActionValue value;

    ActionArguments(int situation, ActionValue value) {
        this.situation = situation;
        this.value = value;
    }

    /** 0 manual invocation, 2 push opened (the values the app compares with). */
    public int getSituation() {
        return situation;
    }

    public ActionValue getValue() {
        return value;
    }
}
