/*
 * Fragment base that reports page views to the tracking library. trackPageViewed sends a "START"
 * page event and outPageView a "STOP" event for the same page name, and a null name sends nothing.
 * It also declares a tab selection callback for host screens.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.os.Bundle;

import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.framework.fragment.BaseFragment;

public class BaseSportTVFragment extends BaseFragment{

	protected void trackPageViewed (String PageName) {
        if (PageName != null) {
            NLTracking.getInstance().track(new NLTrackingPageParams(null, "START", PageName));
        }
	}

    protected void outPageView (String PageName) {
        if (PageName != null) {
            NLTracking.getInstance().track(new NLTrackingPageParams(null, "STOP", PageName));
        }
    }

    public interface OnSelectTabListener {
		public void selectTab(int tabIndex, Bundle bundle);
	}

}
