/*
 * Brings the app to MainActivity through AppHost and checks the tab bar built from the config. On
 * a phone there are three tabs; under tablet qualifiers a fourth Stats tab appears and tablet
 * fragment classes are used. The phone test also opens and dismisses the settings dialog, then
 * checks exit on back. The first back shows a toast, a touch resets it, and only two backs in a
 * row finish the activity. The session poll is static, so it is stopped after every test to keep
 * it from running into the next one.
 */
package com.garlavo.android.sporttv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.ui.fragment.LiveChannelFragment;
import com.garlavo.android.sporttv.ui.fragment.LiveChannelFragment_Tablet;
import com.garlavo.android.sporttv.ui.fragment.ScheduleFragment;
import com.garlavo.android.sporttv.ui.fragment.ScheduleFragmentTablet;
import com.garlavo.android.sporttv.ui.fragment.SettingsFragment;
import com.garlavo.android.sporttv.ui.fragment.StatsFragment;
import com.garlavo.android.sporttv.ui.fragment.VideosFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs from the config, its settings button and back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AppHost mHost = new AppHost();

    @After
    public void stopPolling() {
        // The poll's state outlives the test instance, so it is stopped here even when a test
        // fails.
        SportTVAPIManager.stopCheckSession();
    }

    @Test
    public void phoneTabsSettingsAndBackTwiceToExit() throws Exception {
        MainActivity main = mHost.toMainScreen();
        checkTabs(main, "[DIRETO, VÍDEOS, GUIA TV]", LiveChannelFragment.class, VideosFragment.class, ScheduleFragment.class);

        main.findViewById(R.id.header_more_btn).performClick();
        // Lets the fragment transaction that shows the dialog run before it is looked up by its
        // "Settings" tag.
        AppHost.idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("Settings");
        assertTrue(settings instanceof SettingsFragment && ((DialogFragment) settings).getDialog().isShowing());
        ((DialogFragment) settings).dismiss();
        // Runs the dismissal before pressing back, so back reaches the activity and not the
        // dialog.
        AppHost.idle();

        String exit = main.getString(R.string.APP_EXIT_MSG);
        main.onBackPressed();
        assertEquals(exit, ShadowToast.getTextOfLatestToast());
        // A touch in between asks again.
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at the current uptime stands for the user touching the screen between two
        // backs.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        main.onBackPressed();
        // Two toasts, one per back press, show that the touch reset the first press instead of
        // counting toward exit.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // This third back directly follows the second, with no touch between, so it finishes the
        // activity.
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletTabsIncludeStats() throws Exception {
        MainActivity main = mHost.toMainScreen();
        checkTabs(main, "[DIRETO, VÍDEOS, GUIA TV, ESTATÍSTICAS]", LiveChannelFragment_Tablet.class, VideosFragment.class,
                ScheduleFragmentTablet.class, StatsFragment.class);
    }

    /** The tab bar shows these texts; the first tab's page is shown, and tapping a tab shows its page. */
    private void checkTabs(MainActivity main, String texts, Class<?>... pages) {
        RadioGroup group = (RadioGroup) main.findViewById(R.id.main_tabs);
        List<String> shown = new ArrayList<>();
        // Collects each tab's label in order; the list is compared through its toString form, such
        // as "[DIRETO, VÍDEOS, GUIA TV]".
        for (int i = 0; i < group.getChildCount(); i++) {
            shown.add(String.valueOf(((RadioButton) group.getChildAt(i)).getText()));
        }
        assertEquals(texts, shown.toString());
        for (int i = 0; i < pages.length; i++) {
            RadioButton tab = (RadioButton) group.getChildAt(i);
            // The first tab is already selected on start, so it is not clicked. Each later tab is
            // clicked and the host runs 500 ms so the page can change.
            if (i > 0) {
                tab.performClick();
                mHost.run(500);
            }
            assertTrue(tab.isChecked());
            // The shown tab cannot be tapped again.
            assertFalse(tab.isEnabled());
            // main_content holds the selected tab's page, and its class must match exactly, not
            // merely be a subclass.
            assertEquals(pages[i], main.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass());
        }
    }
}
