/*
 * Stand-in for Urban Airship's com.urbanairship.actions.ActionRegistry (push service SDK, not
 * served by any registry). It holds the one action the app names, "deep_link_action", which
 * opens its value as a URI.
 */
package com.urbanairship.actions;

import android.content.Intent;
import android.net.Uri;

import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;

public class ActionRegistry {

    public interface Predicate {
        boolean apply(ActionArguments arguments);
    }

    /** A registered action with the predicate that decides whether it may run. */
    public static class Entry {
        private final Action action;
        private Predicate predicate;

        Entry(Action action) {
            this.action = action;
        }

        public void setPredicate(Predicate predicate) {
            this.predicate = predicate;
        }

        void run(ActionArguments arguments) {
            if (predicate == null || predicate.apply(arguments)) {
                action.perform(arguments);
            }
        }
    }

    interface Action {
        void perform(ActionArguments arguments);
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public ActionRegistry() {
        entries.put("deep_link_action", new Entry(new Action() {
            @Override
            public void perform(ActionArguments arguments) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arguments.getValue().getString()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UAirship.getApplicationContext().startActivity(intent);
            }
        }));
    }

    /** The entry registered under the name, or null. */
    public Entry getEntry(String name) {
        return entries.get(name);
    }
}
