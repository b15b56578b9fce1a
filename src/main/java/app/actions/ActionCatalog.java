/*
 * Defines the fixed tables behind the action and condition pickers. actions is the list of every
 * selectable Rule; each entry's third argument runs from 0 to 5 and lines up with the six
 * positions of categoryTitles. Several pairs of arrays (modes, global actions, audio streams,
 * volume steps, ringer modes, directions, brightness modes) hold a stored name at each index and
 * the string resource for its on-screen title at the same index. conditionTypes does the same for
 * conditions, using PromptItem objects instead of two arrays. findAction is the only method: it
 * turns a stored label back into its Rule by scanning actions in order, and it also accepts one
 * alias.
 */
package app.actions;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import app.util.UtilsKt;
import com.bralavan.screenreader.lite.R;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Every member is static and the class is abstract, so nothing creates an instance; callers read
 * the tables and call findAction through the class name.
 */
public abstract class ActionCatalog {

	/**
	 * Holds six title resources, at positions 0 to 5. In the actions entries, the reader-related
	 * ones use 0, app and launch ones use 1, sound and media ones use 2, UI ones use 3, network
	 * toggles use 4 and the remaining system ones use 5. Adding a category here means new entries
	 * can use index 6.
	 */
	public static final int[] categoryTitles = new int[]{
		R.string.acat_reader,
		R.string.acat_apps,
		R.string.acat_sound,
		R.string.acat_ui,
		R.string.acat_net,
		R.string.acat_system
	};

	/**
	 * Order matters because findAction returns the first entry with a matching label. Each entry
	 * passes a label, a title resource, the category index, an optional ActionKind, a flag and,
	 * most of the time, an int. In the shown entries the int follows a fixed pattern: 24 when both
	 * the kind is null and the flag is false, 16 when a kind is given with a false flag, and 8
	 * when the kind is null with a true flag. Entries with both a kind and a true flag use the
	 * five-argument form. A true flag appears only in categories 4 and 5.
	 */
	public static final List<Rule> actions = ArraysKt.asList(new Rule[]{
		new Rule("READER_NEXT", R.string.a_rd_next, 0, null, false, 24),
		new Rule("READER_PREV", R.string.a_rd_prev, 0, null, false, 24),
		new Rule("READER_FIRST", R.string.a_rd_first, 0, null, false, 24),
		new Rule("READER_LAST", R.string.a_rd_last, 0, null, false, 24),
		new Rule("ITEM_ACTION_NEXT", R.string.a_item_act_next, 0, null, false, 24),
		new Rule("ITEM_ACTION_PREV", R.string.a_item_act_prev, 0, null, false, 24),
		new Rule("ITEM_CONTENT", R.string.a_item_content, 0, null, false, 24),
		new Rule("PASS_THROUGH_TOGGLE", R.string.a_pass_through, 0, null, false, 24),
		new Rule("ITEM_SPELL", R.string.a_item_spell, 0, null, false, 24),
		new Rule("READER_TIME", R.string.a_rd_time, 0, null, false, 24),
		new Rule("READER_BATTERY", R.string.a_rd_battery, 0, null, false, 24),
		new Rule("READER_LOCATION", R.string.a_rd_location, 0, null, false, 24),
		new Rule("READER_STATUS", R.string.a_rd_status, 0, null, false, 24),
		new Rule("READER_PITCH_UP", R.string.a_rd_pitch_up, 0, null, false, 24),
		new Rule("READER_PITCH_DOWN", R.string.a_rd_pitch_down, 0, null, false, 24),
		new Rule("READER_VOL_UP", R.string.a_rd_vol_up, 0, null, false, 24),
		new Rule("READER_VOL_DOWN", R.string.a_rd_vol_down, 0, null, false, 24),
		new Rule("EDIT_CHAR_NEXT", R.string.a_ed_char_next, 0, null, false, 24),
		new Rule("EDIT_CHAR_PREV", R.string.a_ed_char_prev, 0, null, false, 24),
		new Rule("EDIT_WORD_NEXT", R.string.a_ed_word_next, 0, null, false, 24),
		new Rule("EDIT_WORD_PREV", R.string.a_ed_word_prev, 0, null, false, 24),
		new Rule("EDIT_LINE_NEXT", R.string.a_ed_line_next, 0, null, false, 24),
		new Rule("EDIT_LINE_PREV", R.string.a_ed_line_prev, 0, null, false, 24),
		new Rule("ITEM_ADJUST_UP", R.string.a_item_adj_up, 0, null, false, 24),
		new Rule("ITEM_ADJUST_DOWN", R.string.a_item_adj_down, 0, null, false, 24),
		new Rule("READER_ACTIVATE", R.string.a_rd_activate, 0, null, false, 24),
		new Rule("READER_LONG_PRESS", R.string.a_rd_long_press, 0, null, false, 24),
		new Rule("READER_GRAN_NEXT", R.string.a_rd_gran_next, 0, null, false, 24),
		new Rule("READER_GRAN_PREV", R.string.a_rd_gran_prev, 0, null, false, 24),
		new Rule("READER_NAV", R.string.a_rd_nav, 0, ActionKind.NAV, false, 16),
		new Rule("READER_LABEL", R.string.a_rd_label, 0, null, false, 24),
		new Rule("EDIT_SELECT_MODE", R.string.a_ed_select, 0, null, false, 24),
		new Rule("EDIT_SELECT_ALL", R.string.a_ed_all, 0, null, false, 24),
		new Rule("EDIT_COPY", R.string.a_ed_copy, 0, null, false, 24),
		new Rule("EDIT_CUT", R.string.a_ed_cut, 0, null, false, 24),
		new Rule("EDIT_PASTE", R.string.a_ed_paste, 0, null, false, 24),
		new Rule("EDIT_START", R.string.a_ed_start, 0, null, false, 24),
		new Rule("EDIT_END", R.string.a_ed_end, 0, null, false, 24),
		new Rule("READER_LOCAL_MENU", R.string.a_rd_local_menu, 0, null, false, 24),
		new Rule("READER_GLOBAL_MENU", R.string.a_rd_global_menu, 0, null, false, 24),
		new Rule("READER_SEARCH", R.string.a_rd_search, 0, null, false, 24),
		new Rule("READER_SEARCH_NEXT", R.string.a_rd_search_next, 0, null, false, 24),
		new Rule("READER_SEARCH_PREV", R.string.a_rd_search_prev, 0, null, false, 24),
		new Rule("READER_READ_CURSOR", R.string.a_rd_read_cursor, 0, null, false, 24),
		new Rule("NOTIF_HISTORY", R.string.a_nt_history, 0, null, false, 24),
		new Rule("NOTIF_LAST", R.string.a_nt_last, 0, null, false, 24),
		new Rule("READER_READ_TOP", R.string.a_rd_read_top, 0, null, false, 24),
		new Rule("READER_READ_NEXT", R.string.a_rd_read_next, 0, null, false, 24),
		new Rule("READER_STOP_SPEECH", R.string.a_rd_stop, 0, null, false, 24),
		new Rule("READER_REPEAT", R.string.a_rd_repeat, 0, null, false, 24),
		new Rule("READER_SPELL", R.string.a_rd_spell, 0, null, false, 24),
		new Rule("READER_DESCRIBE", R.string.a_rd_describe, 0, null, false, 24),
		new Rule("READER_SCREEN_SUMMARY", R.string.a_rd_screen_summary, 0, null, false, 24),
		new Rule("READER_AI_DESCRIBE", R.string.a_rd_ai_describe, 0, null, false, 24),
		new Rule("READER_AI_TRANSLATE", R.string.a_rd_ai_translate, 0, null, false, 24),
		new Rule("READER_COPY_LAST", R.string.a_rd_copy_last, 0, null, false, 24),
		new Rule("READER_COPY_FOCUSED", R.string.a_rd_copy_focused, 0, null, false, 24),
		new Rule("READER_SCROLL_FORWARD", R.string.a_rd_scroll_fwd, 0, null, false, 24),
		new Rule("READER_SCROLL_BACKWARD", R.string.a_rd_scroll_back, 0, null, false, 24),
		new Rule("READER_WINDOW_NEXT", R.string.a_rd_window_next, 0, null, false, 24),
		new Rule("READER_WINDOW_PREV", R.string.a_rd_window_prev, 0, null, false, 24),
		new Rule("READER_RATE_UP", R.string.a_rd_rate_up, 0, null, false, 24),
		new Rule("READER_RATE_DOWN", R.string.a_rd_rate_down, 0, null, false, 24),
		new Rule("READER_TOGGLE_SOUNDS", R.string.a_rd_toggle_sounds, 0, null, false, 24),
		new Rule("SPEECH_MODE_TOGGLE", R.string.a_speech_mode, 0, null, false, 24),
		new Rule("SPEECH_MUTE_TOGGLE", R.string.a_speech_mute, 0, null, false, 24),
		new Rule("COPY_APPEND", R.string.a_copy_append, 0, null, false, 24),
		new Rule("READER_OPEN_SETTINGS", R.string.a_rd_settings, 0, null, false, 24),
		new Rule("READER_OCR_SCREEN", R.string.a_rd_ocr_screen, 0, null, false, 24),
		new Rule("READER_OCR_FOCUSED", R.string.a_rd_ocr_focused, 0, null, false, 24),
		new Rule("READER_OCR_EXIT", R.string.a_rd_ocr_exit, 0, null, false, 24),
		new Rule("READER_FMD_RULE", R.string.a_rd_fmd_rule, 0, ActionKind.FMD_RULE, false, 16),
		new Rule("PRACTICE_TOGGLE", R.string.a_rd_practice, 0, null, false, 24),
		new Rule("STALL_LOG_SHARE", R.string.a_stall_share, 0, null, false, 24),
		new Rule("PERF_LOG_SEND", R.string.a_perf_send, 0, null, false, 24),
		new Rule("OPEN_APP", R.string.a_open_app, 1, ActionKind.APP, false, 16),
		new Rule("LAUNCH_ACTIVITY", R.string.a_launch_activity, 1, ActionKind.ACTIVITY, false, 16),
		new Rule("DIAL_NUMBER", R.string.a_dial_number, 1, ActionKind.NUMBER, false, 16),
		new Rule("TOGGLE_FLASHLIGHT", R.string.a_flashlight, 1, ActionKind.TOGGLE, false, 16),
		new Rule("SHOW_TOAST", R.string.a_show_toast, 1, ActionKind.TEXT, false, 16),
		new Rule("YT_PLAY", R.string.a_yt_play, 1, ActionKind.YT, false, 16),
		new Rule("FMD_LIVE_TOGGLE", R.string.a_live_toggle, 1, null, false, 24),
		new Rule("FMD_CHAT_TOGGLE", R.string.a_chat_toggle, 1, null, false, 24),
		new Rule("NOTIF_SHOW", R.string.a_notif_show, 1, ActionKind.NOTIF, false, 16),
		new Rule("CUSTOM_INTENT", R.string.a_custom_intent, 1, ActionKind.INTENT, false, 16),
		new Rule("SPEAK_TEXT", R.string.a_sound_tts, 2, ActionKind.TTS, false, 16),
		new Rule("SOUND_VIBRATE", R.string.a_sound_vibrate, 2, ActionKind.MS, false, 16),
		new Rule("MEDIA_PLAY_PAUSE", R.string.a_media_play_pause, 2, null, false, 24),
		new Rule("MEDIA_PLAY", R.string.a_media_play, 2, null, false, 24),
		new Rule("MEDIA_PAUSE", R.string.a_media_pause, 2, null, false, 24),
		new Rule("MEDIA_NEXT", R.string.a_media_next, 2, null, false, 24),
		new Rule("MEDIA_PREV", R.string.a_media_prev, 2, null, false, 24),
		new Rule("MEDIA_FWD10", R.string.a_media_fwd10, 2, null, false, 24),
		new Rule("MEDIA_BACK10", R.string.a_media_back10, 2, null, false, 24),
		new Rule("SOUND_VOLUME", R.string.a_sound_volume, 2, ActionKind.VOLUME, false, 16),
		new Rule("SOUND_RINGER", R.string.a_sound_ringer, 2, ActionKind.RINGER, false, 16),
		new Rule("UI_BACK", R.string.a_ui_back, 3, null, false, 24),
		new Rule("UI_HOME", R.string.a_ui_home, 3, null, false, 24),
		new Rule("UI_NOTIFS", R.string.a_ui_notifs, 3, null, false, 24),
		new Rule("UI_QUICK", R.string.a_ui_quick, 3, null, false, 24),
		new Rule("UI_RECENTS", R.string.a_ui_recents, 3, null, false, 24),
		new Rule("UI_GLOBAL", R.string.a_ui_global, 3, ActionKind.GLOBAL, false, 16),
		new Rule("UI_INTERACTION", R.string.a_ui_interaction, 3, ActionKind.INTERACT, false, 16),
		new Rule("UI_SWIPE", R.string.a_ui_swipe, 3, ActionKind.SWIPE, false, 16),
		new Rule("NET_WIFI", R.string.a_net_wifi, 4, ActionKind.TOGGLE, true),
		new Rule("SYS_BLUETOOTH", R.string.a_sys_bluetooth, 4, ActionKind.TOGGLE, true),
		new Rule("SYS_MOBILE_DATA", R.string.a_sys_mobile_data, 4, ActionKind.TOGGLE, true),
		new Rule("NET_AIRPLANE", R.string.a_net_airplane, 4, ActionKind.TOGGLE, true),
		new Rule("NET_LOCATION", R.string.a_net_location, 4, ActionKind.TOGGLE, true),
		new Rule("NET_NFC", R.string.a_net_nfc, 4, ActionKind.TOGGLE, true),
		new Rule("SYS_HOTSPOT", R.string.a_sys_hotspot, 4, ActionKind.TOGGLE, true),
		new Rule("SYS_LOCK", R.string.a_sys_lock, 5, null, false, 24),
		new Rule("SYS_UNLOCK", R.string.a_sys_unlock, 5, null, false, 24),
		new Rule("SYS_SCREENSHOT", R.string.a_sys_screenshot, 5, null, false, 24),
		new Rule("SYS_SCREEN_OFF", R.string.a_sys_screen_off, 5, null, true, 8),
		new Rule("SYS_DND", R.string.a_sys_dnd, 5, ActionKind.TOGGLE, true),
		new Rule("SYS_BRIGHTNESS", R.string.a_sys_brightness, 5, ActionKind.BRIGHT, true),
		new Rule("SYS_FORCE_STOP", R.string.a_sys_force_stop, 5, ActionKind.APP, true),
		new Rule("SYS_SHELL", R.string.a_sys_shell, 5, ActionKind.SHELL, true),
		new Rule("SYS_SETTING", R.string.a_sys_setting, 5, ActionKind.SETTING, true),
		new Rule("SYS_A11Y_SERVICE", R.string.a_sys_a11y_service, 5, ActionKind.A11Y, true),
		new Rule("CALL_ANSWER", R.string.a_call_answer, 5, null, true, 8),
		new Rule("CALL_END", R.string.a_call_end, 5, null, true, 8)
	});

	/**
	 * Holds plain label strings, not Rule objects, so it matches entries only by text. Each of the
	 * nine names equals a label in actions; renaming a label there without updating it here
	 * silently drops it from this set. The set is declared as a raw Set, so members are read back
	 * as Object.
	 */
	public static final Set unstableActionNames = UtilsKt.setOf(new String[]{
		"READER_AI_DESCRIBE",
		"READER_AI_TRANSLATE",
		"READER_OCR_SCREEN",
		"READER_OCR_FOCUSED",
		"READER_OCR_EXIT",
		"READER_FMD_RULE",
		"PERF_LOG_SEND",
		"FMD_LIVE_TOGGLE",
		"FMD_CHAT_TOGGLE"
	});

	/**
	 * modeNames and modeTitles pair by index. For example, index 1 gives the stored value "ON" and
	 * the title R.string.mode_on. Both arrays must keep the same length and order.
	 */
	public static final String[] modeNames = new String[]{"TOGGLE", "ON", "OFF"};
	public static final int[] modeTitles = new int[]{R.string.mode_toggle, R.string.mode_on, R.string.mode_off};

	/**
	 * Its eight names pair by index with the eight entries of globalTitles. For example,
	 * "POWER_DIALOG" at index 5 takes R.string.glob_power. Inserting a name here without inserting
	 * the title at the same position shifts every later title.
	 */
	public static final String[] globalNames = new String[]{
		"BACK",
		"HOME",
		"RECENTS",
		"NOTIFICATIONS",
		"QUICK_SETTINGS",
		"POWER_DIALOG",
		"LOCK_SCREEN",
		"SCREENSHOT"
	};

	public static final int[] globalTitles = new int[]{
		R.string.glob_back,
		R.string.glob_home,
		R.string.glob_recents,
		R.string.glob_notifications,
		R.string.glob_quick,
		R.string.glob_power,
		R.string.glob_lock,
		R.string.glob_screenshot
	};

	/**
	 * Its six stream names pair by position with streamTitles. The last pair, "ACCESSIBILITY" at
	 * index 5, takes its title from R.string.ch_accessibility.
	 */
	public static final String[] streamNames = new String[]{"MEDIA", "RING", "ALARM", "NOTIFICATION", "CALL", "ACCESSIBILITY"};

	public static final int[] streamTitles = new int[]{
		R.string.stream_media,
		R.string.stream_ring,
		R.string.stream_alarm,
		R.string.stream_notification,
		R.string.stream_call,
		R.string.ch_accessibility
	};

	/**
	 * Each of the following name arrays has a title array of equal length on the next line, paired
	 * by index. For example, volumeNames holds "UP", "DOWN", "MUTE" and "SET", and "SET" at index
	 * 3 pairs with R.string.vol_set.
	 */
	public static final String[] volumeNames = new String[]{"UP", "DOWN", "MUTE", "SET"};
	public static final int[] volumeTitles = new int[]{R.string.vol_up, R.string.vol_down, R.string.vol_mute, R.string.vol_set};
	public static final String[] ringerNames = new String[]{"NORMAL", "VIBRATE", "SILENT"};
	public static final int[] ringerTitles = new int[]{R.string.ringer_normal, R.string.ringer_vibrate, R.string.ringer_silent};
	public static final String[] directionNames = new String[]{"UP", "DOWN", "LEFT", "RIGHT"};
	public static final int[] directionTitles = new int[]{R.string.dir_up, R.string.dir_down, R.string.dir_left, R.string.dir_right};
	public static final String[] brightnessNames = new String[]{"LEVEL", "AUTO_ON", "AUTO_OFF"};
	public static final int[] brightnessTitles = new int[]{R.string.bright_level, R.string.bright_auto_on, R.string.bright_auto_off};

	/**
	 * Each PromptItem holds a stored condition name and its title resource. Only FOREGROUND_APP
	 * and TIME_RANGE also pass an ActionKind, APP and TEXT respectively; the other fifteen use the
	 * two-argument form. The list is declared raw, so elements come back as Object and must be
	 * cast to PromptItem.
	 */
	public static final List conditionTypes = ArraysKt.asList(new PromptItem[]{
		new PromptItem("SCREEN_LOCKED", R.string.c_screen_locked),
		new PromptItem("SCREEN_UNLOCKED", R.string.c_screen_unlocked),
		new PromptItem("KEYGUARD_SECURE", R.string.c_keyguard_secure),
		new PromptItem("DEVICE_LOCKED", R.string.c_device_locked),
		new PromptItem("FOLD_OPEN_FLAT", R.string.c_fold_open),
		new PromptItem("FOLD_HALF_OPEN", R.string.c_fold_half),
		new PromptItem("FOLD_CLOSED", R.string.c_fold_closed),
		new PromptItem("ORIENTATION_PORTRAIT", R.string.c_portrait),
		new PromptItem("ORIENTATION_UPSIDE_DOWN", R.string.c_upside_down),
		new PromptItem("ORIENTATION_LANDSCAPE", R.string.c_landscape),
		new PromptItem("ORIENTATION_LANDSCAPE_LEFT", R.string.c_land_left),
		new PromptItem("ORIENTATION_LANDSCAPE_RIGHT", R.string.c_land_right),
		new PromptItem("ORIENTATION_FLAT_FACE_UP", R.string.c_face_up),
		new PromptItem("ORIENTATION_FLAT_FACE_DOWN", R.string.c_face_down),
		new PromptItem("FOREGROUND_APP", R.string.c_foreground_app, ActionKind.APP),
		new PromptItem("CHARGING", R.string.c_charging),
		new PromptItem("TIME_RANGE", R.string.c_time_range, ActionKind.TEXT)
	});

	/**
	 * Looks up a catalog entry by its label. The scan stops at the first entry whose label
	 * satisfies Intrinsics.areEqual, so labels in actions should stay unique or later duplicates are never
	 * found. Returns null when nothing matches, except for the one alias handled below.
	 */
	public static app.actions.Rule findAction(String label) {
		// Starts as null so that, if no label matches, the loop leaves it null and the alias check
		// below can run.
		Object match = null;
		// This is a linear scan over the whole catalog, about 130 entries. Intrinsics.areEqual
		// compares the strings with equals, so the match is exact and case-sensitive. For example,
		// "ui_back" does not find UI_BACK.
		for (Object candidate : actions) {
			if (Intrinsics.areEqual(((app.actions.Rule) candidate).label, label)) {
				match = candidate;
				break;
			}
		}
		// If label is null, the scan finds nothing and the next condition calls equals on null,
		// which throws a NullPointerException. So a null label never returns null.
		app.actions.Rule found = (app.actions.Rule) match;
		// "SOUND_TTS" resolves to the SPEAK_TEXT entry, which must exist
		if (found == null && label.equals("SOUND_TTS")) {
			// Runs only when no entry is literally labelled "SOUND_TTS". The alias takes effect
			// only while no such entry exists in actions. The second scan looks for the SPEAK_TEXT
			// entry instead, which sits in category 2 with ActionKind.TTS.
			for (Object candidate : actions) {
				if (Intrinsics.areEqual(((app.actions.Rule) candidate).label, "SPEAK_TEXT")) {
					found = (app.actions.Rule) candidate;
					break;
				}
			}
			// If SPEAK_TEXT is ever removed from actions, an alias lookup throws here instead of
			// returning null. Any other unknown label still returns null.
			if (found == null) {
				throw new NoSuchElementException("Collection contains no element matching the predicate.");
			}
			// Trace: findAction("SOUND_TTS") misses in the first loop, matches in the second, and
			// returns the SPEAK_TEXT Rule.
			return found;
		}
		// Trace: findAction("OPEN_APP") returns the category-1 entry with ActionKind.APP straight
		// from the first loop, and findAction("NOPE") returns null.
		return found;
	}
}
