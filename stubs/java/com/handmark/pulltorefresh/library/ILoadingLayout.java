/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.ILoadingLayout (not
 * served by any registry): the texts of the pull-to-refresh indicators.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** A second line, e.g. the time of the last refresh. */
    void setLastUpdatedLabel(CharSequence label);

    /** Shown while pulling, before the pull is far enough to refresh. */
    void setPullLabel(CharSequence pullLabel);

    /** Shown while refreshing. */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** Shown once the pull is far enough that letting go refreshes. */
    void setReleaseLabel(CharSequence releaseLabel);
}
