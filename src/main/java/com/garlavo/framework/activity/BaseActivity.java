package com.garlavo.framework.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: a support FragmentActivity, so screens host support fragments.
 */
public class BaseActivity extends FragmentActivity {
}
