/*
 * Checks that ScheduleConfiguration leaves no int field of its dimen or color parts at 0, first on
 * a phone and then under tablet qualifiers. It also checks that a BaseConfiguration_Id subclass
 * gets the R.id value for each public int field. The tests run under the plain Application, so
 * none of the app's own start-up code is involved.
 */
package com.garlavo.android.sporttv.schedule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * ScheduleConfiguration fills its fields from R.dimen and R.color by name; a field left 0 has no
 * resource of its exact name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScheduleConfigurationTest {

    @Test
    public void phoneFillsEveryDimenAndColour() throws Exception {
        assertAllFilled();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletFillsEveryDimenAndColour() throws Exception {
        assertAllFilled();
    }

    private static void assertAllFilled() throws Exception {
        // createInstance runs before getInstance so the configuration is read from this test's
        // application and its @Config qualifiers.
        ScheduleConfiguration.createInstance(RuntimeEnvironment.getApplication());
        ScheduleConfiguration config = ScheduleConfiguration.getInstance();
        List<String> unfilled = new ArrayList<String>();
        for (Object part : new Object[]{config.dimen, config.color}) {
            for (Field field : part.getClass().getDeclaredFields()) {
                // Only int fields are checked, and 0 is the only sign of a missing resource, so a
                // field whose resource resolves to 0 is listed as well.
                if (field.getType() == int.class && field.getInt(part) == 0) {
                    unfilled.add(field.getName());
                }
            }
        }
        // Comparing against an empty list makes a failure name every unfilled field at once, not
        // just the first one.
        assertEquals("fields with no resource of their name", new ArrayList<String>(), unfilled);
    }

    /** An id configuration's field holds the id of its name. */
    public static class Ids extends BaseConfiguration.BaseConfiguration_Id {
        public int main_tabs;

        /**
         * Passes the running application to the superclass, which looks up an id for each field
         * name of this subclass.
         */
        Ids() {
            super(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void idFieldsHoldTheirIds() {
        assertEquals(com.garlavo.android.sporttv.R.id.main_tabs, new Ids().main_tabs);
    }
}
