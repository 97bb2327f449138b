/*
 * Stand-in for Urban Airship's com.urbanairship.actions.ActionRunRequest (push service SDK, not
 * served by any registry): runs a registered action by name, here on the caller's thread.
 */
package com.urbanairship.actions;

import com.urbanairship.UAirship;

public class ActionRunRequest {

    private final String actionName;
    private int situation;
    private String value;

    private ActionRunRequest(String actionName) {
        this.actionName = actionName;
    }

    public static ActionRunRequest createRequest(String actionName) {
        return new ActionRunRequest(actionName);
    }

    public ActionRunRequest setSituation(int situation) {
        this.situation = situation;
        return this;
    }

    public ActionRunRequest setValue(String value) {
        this.value = value;
        return this;
    }

    /** Runs the action if it is registered and its predicate allows it. */
    public void run() {
        ActionRegistry.Entry entry = UAirship.shared().getActionRegistry().getEntry(actionName);
        if (entry != null) {
            entry.run(new ActionArguments(situation, new ActionValue(value)));
        }
    }
}
