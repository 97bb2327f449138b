package com.garlavo.android.tracking.core.param;

/**
 * Values sent with every event of every tracker, such as the account kind.
 */
public class NLTrackingGlobalParams extends NLTrackingBasicParams {
}
