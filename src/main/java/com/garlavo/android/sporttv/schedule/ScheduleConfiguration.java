/*
 * Process-wide holder of the schedule screen's dimension pixel sizes and colors, each filled from
 * a resource whose name equals the field name. createInstance must run before getInstance. Each
 * createInstance call builds a new instance and replaces the previous one, so later callers of
 * getInstance see fresh resource values.
 */
package com.garlavo.android.sporttv.schedule;

import android.content.Context;

public class ScheduleConfiguration extends BaseConfiguration {

	/**
	 * Each field is filled from the dimen resource of exactly the same name, spelling included. A
	 * field with no such resource stays 0.
	 */
	public static class ScheduleConfiguration_Dimen extends BaseConfiguration_Dimen {
		
		public int schedule_date_height;
		public int schedule_channel_text_size;
		public int schedule_time_text_size;
		public int shcedule_epg_bold_text_size;
		public int schedule_epg_text_size;
		public int schedule_indicator_width;
		public int schedule_divider_width;
		public int schedule_divider_height;
		public int schedule_channel_margin_left;
		public int schedule_header_height;
		public int schedule_time_text_margin_left;
		public int schedule_epg_text_margin_top;
		public int schedule_epg_text_margin_left;
		public int schedule_epg_text_margin_buttom;
		public int schedule_epg_text_gap;
		public int schedule_time_bar_width;
		public int schedule_row_height;
		public int schedule_channel_logo_margin_y;
		public int schedule_channel_logo_margin_x;
		public int schedule_channel_lock_width;
		public int schedule_channel_lock_height;
		public int schedule_channel_lock_margin_right;
		public int schedule_channel_lock_margin_bottom;
		public int schedule_epg_alert_margin_bottom;
		public int schedule_epg_alert_margin_right;
		public int schedule_epg_alert_height;
		public int schedule_epg_alert_width;

		protected ScheduleConfiguration_Dimen(Context context) {
			super(context);
		}
	}

	/**
	 * Each field receives the resolved color of the same-named color resource, or stays 0 when
	 * none exists.
	 */
	public static class ScheduleConfiguration_Color extends BaseConfiguration_Color {

		public int schedule_channel_text;
		public int schedule_epg_text;
		public int schedule_time_text;
		public int schedule_epg_time_text;
		public int schedule_divider;
		public int schedule_epg_background_pressed;
		public int schedule_epg_background_eye;
		public int schedule_epg_background_common;
		public int schedule_epg_text_selected;
		public int schedule_channel_text_disabled;
		public int schedule_epg_text_disabled;
		public int schedule_time_text_selected;
		public int schedule_epg_header_time_background;
		public int schedule_epg_bold_text;

		protected ScheduleConfiguration_Color(Context context) {
			super(context);
		}
	}

	/**
	 * Both holders are complete once the constructor returns, because their filling happens inside
	 * their own constructors.
	 */
	public final ScheduleConfiguration_Dimen dimen;
	public final ScheduleConfiguration_Color color;

	private static ScheduleConfiguration sInstance;

	protected ScheduleConfiguration(Context context) {
		super(context);

		dimen = new ScheduleConfiguration_Dimen(context);
		color = new ScheduleConfiguration_Color(context);
	}

	public static void createInstance(Context context) {
		// Unlike AlertDatabase, there is no null check here; every call rebuilds, for example
		// after a configuration change.
		sInstance = new ScheduleConfiguration(context);
	}

	public static ScheduleConfiguration getInstance() {
		ScheduleConfiguration instacne = sInstance;
		// Calling this before createInstance throws instead of returning null.
		if (instacne == null) {
			throw new IllegalStateException("Please create an instance first.");
		} else {
			return instacne;
		}
	}
}
