/*
 * Central constants plus settings loaded at startup. It holds API URL builders, timing and
 * file-name constants, and the keys for intent extras, broadcasts, request codes, preferences and
 * service actions. init(Context) must run before the URL builders and resource-backed defaults are
 * used. It fills EXTENSION_IDENTIFIER, DEFAULT_MATCH_ICON, ACCENT_COLOR and the non-final Const
 * values from app resources, and until then they hold their compiled values or null.
 */
package com.meldaren;

import android.content.Context;
import android.content.res.Resources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class C {

    /**
     * Copied from the generated BuildConfig, which sets it to false here.
     */
    public static final boolean DEBUG = com.meldaren.BuildConfig.DEBUG;

    public static class API {

        /**
         * All endpoints share this base, which the system property meldaren.api can point
         * elsewhere. The %s slots are filled by the getters below, usually with uuid followed by
         * EXTENSION_IDENTIFIER.
         */
        public static final String BASE = System.getProperty("meldaren.api", "https://www.fanapp-api.example/v03/");
        /**
         * Has no format slots, so it is used as is, unlike the private templates below.
         */
        public static final String ADD_DEVICE = BASE + "devices/add.json";
        private static final String POST_REGISTRATION_ID = BASE + "devices/set_push_regid/%s/%s.json";
        /**
         * The history window length, MAX_HISTORY_IN_DAYS as init sets it, is filled in on each
         * call. %tF formats a millisecond time as yyyy-MM-dd.
         */
        private static final String GET_HISTORY = BASE + "wallpapers/history/%d/%tF/%s/%s.json";
        private static final String ADD_SUBSCRIPTION = BASE + "subscriptions/add/%s/%s.json";
        /**
         * Takes three values: the subscription id first, then the uuid, then EXTENSION_IDENTIFIER,
         * in the order getRemoveSubscription passes them.
         */
        private static final String REMOVE_SUBSCRIPTION = BASE + "subscriptions/remove/%s/%s/%s.json";
        private static final String GET_SUBSCRIPTIONS = BASE + "devices/get_subscriptions/%s/%s.json";
        private static final String GET_EVENTS = BASE + "extensions/get_events/%s/%s.json";
        /**
         * Takes a single slot, the uuid; SET_LANGUAGE below works the same way.
         */
        private static final String LOG = BASE + "logs/track/%s.json";
        private static final String LOGIN = BASE + "devices/login/%s/%s.json";
        private static final String GET_EXTENSIONS = BASE + "extensions/get_list/%s/%s.json";
        private static final String SET_LANGUAGE = BASE + "devices/set_language/%s.json";
        /**
         * The %d slot takes the wallpaper id and the %s slot the extension identifier. Unlike the
         * other endpoints, this one has no .json suffix.
         */
        private static final String SHARE = BASE + "share/%d/%s";
        /**
         * Null until init(Resources) runs, and String.format then writes the text "null" into
         * every URL that uses it.
         */
        private static String EXTENSION_IDENTIFIER;

        public static String getSubscriptionsCall(String uuid) {
            return String.format(GET_SUBSCRIPTIONS, uuid, EXTENSION_IDENTIFIER);
        }

        public static String getLogCall(String uuid) {
            return String.format(LOG, uuid);
        }

        public static String getLanguageCall(String uuid) {
            return String.format(SET_LANGUAGE, uuid);
        }

        public static String getShareLink(int wallpaperId) {
            return String.format(SHARE, wallpaperId, EXTENSION_IDENTIFIER);
        }

        public static String getEventsCall(String uuid) {
            return String.format(GET_EVENTS, uuid, EXTENSION_IDENTIFIER);
        }

        public static String getExtensions(String uuid) {
            return String.format(GET_EXTENSIONS, uuid, EXTENSION_IDENTIFIER);
        }

        public static String getLoginCall(String uuid) {
            return String.format(LOGIN, uuid, EXTENSION_IDENTIFIER);
        }

        public static String getAddSubscription(String uuid) {
            return String.format(ADD_SUBSCRIPTION, uuid, EXTENSION_IDENTIFIER);
        }

        /**
         * The URL order differs from the parameter order: id is placed before uuid.
         */
        public static String getRemoveSubscription(String uuid, String id) {
            return String.format(REMOVE_SUBSCRIPTION, id, uuid, EXTENSION_IDENTIFIER);
        }

        public static String postRegistrationId(String uuid) {
            return String.format(POST_REGISTRATION_ID, uuid, EXTENSION_IDENTIFIER);
        }

        public static String getHistory(String uuid, long from) {
            // MAX_HISTORY_IN_DAYS is read at call time, so the resource value applies once C.init
            // has run; before that the value is 6.
            return String.format(GET_HISTORY, C.Const.MAX_HISTORY_IN_DAYS, from, uuid, EXTENSION_IDENTIFIER);
        }

        public static void init(Resources resources) {
            EXTENSION_IDENTIFIER = resources.getString(R.string.extensionIdentifier);
        }

        public static String getExtensionIdentifier() {
            return EXTENSION_IDENTIFIER;
        }
    }

    public static final class Const {
        /**
         * These values are not final because C.init overwrites them with resource values; the
         * literals only apply before init runs.
         */
        public static boolean DEFAULT_INSTRUCTIONS_SHOWN = true;
        public static boolean DEFAULT_LOGGED_IN = true;
        public static int MAX_HISTORY_IN_DAYS = 6;
        /**
         * (?m) makes $ match at every line end, so the tag is found at the end of any line. An
         * optional newline before the tag is part of the match, and group 1 holds the digits; for
         * example, "Match\n#wowcal-icon-12.png" gives "12".
         */
        private static final Pattern WOWCAL_ICON_PATTERN = Pattern.compile("(?m)\\n?#wowcal-icon-(\\d+).png$");
        /**
         * A single stateful Matcher bound to empty text. Callers must reset it with their own
         * input, and it cannot serve two threads at once.
         */
        public static final Matcher WOWCAL_ICON_MATCHER = WOWCAL_ICON_PATTERN.matcher("");
        /**
         * All intervals are in milliseconds: 1000 * 60 * 5 is 300000 ms, or five minutes, and the
         * others are 30, 30, 20 and 60 minutes.
         */
        public static final long NOTIFICATION_OFFSET = 1000 * 60 * 5;
        public static final long SUBSCRIPTIONS_UPDATE_INTERVAL = 1000 * 60 * 30;
        public static final long EXTENSIONS_UPDATE_INTERVAL = 1000 * 60 * 30;
        public static final long WALLPAPER_ROTATION_INTERVAL = 1000 * 60 * 20;
        public static final long WALLPAPER_ROTATION_INTERVAL_HOUR = 1000 * 60 * 60;
        public static final String LANDSCAPE = "landscape";
        public static final String PORTRAIT = "portrait";
        public static final String CACHE_DIR_NAME = "fc-%d";
        /**
         * Positional slots take an integer and then two strings; for example, 42, "a" and "b" give
         * "42-a-b.jpg".
         */
        public static final String CACHE_FILE_NAME = "%1$d-%2$s-%3$s.jpg";
        /**
         * Builds the tag that WOWCAL_ICON_PATTERN finds; for example, 7 gives
         * "#wowcal-icon-7.png".
         */
        public static final String WOWCAL_ICON_TEXT = "#wowcal-icon-%d.png";


    }
    /**
     * Opaque red until C.init replaces it with the accentColor resource.
     */
    public static int ACCENT_COLOR = 0xFFFF0000;

    /**
     * Stays 0 until C.init reads the default_match_icon integer resource.
     */
    public static int DEFAULT_MATCH_ICON;
    public static final String CALENDAR_PROVIDER_BASE_URI = "content://com.android.calendar/";

    /**
     * App.onCreate calls this before it opens preferences or builds any API URL.
     */
    public static void init(Context context) {
        C.API.init(context.getResources());
        C.DEFAULT_MATCH_ICON = context.getResources().getInteger(R.integer.default_match_icon);
        C.ACCENT_COLOR = context.getResources().getColor(R.color.accentColor);
        C.Const.DEFAULT_INSTRUCTIONS_SHOWN = context.getResources().getBoolean(R.bool.default_instructions_shown);
        C.Const.DEFAULT_LOGGED_IN = context.getResources().getBoolean(R.bool.default_logged_in);
        C.Const.MAX_HISTORY_IN_DAYS = context.getResources().getInteger(R.integer.max_history);
    }

    public class Extra {
        public static final String INSTANCE_ID = "instance_id";
        public static final String ICON_NUMBER = "icon";
        public static final String ID = "id";
        public static final String END = "end";
        public static final String BEGIN = "begin";
        public static final String EVENT_ID = "event_id";
        public static final String IS_RECURRING = "is_recurring";
        public static final String DATE = "DATE";
        public static final String FIXTURE = "fixture";
        public static final String GCM_EXTRA_MESSAGE = "message";
        public static final String EVENT = "event";
        public static final String START_WITH_WALLPAPER = "start_with_wallpaper";
        public static final String FORCE_UPDATE = "force_update";
    }
    /**
     * App sends these action strings and AppWidget matches on them.
     */
    public class Broadcast {
        public static final String HISTORIC_WALLPAPER_LOADED = "HISTORIC_WALLPAPER_LOADED";
        public static final String WALLPAPERS_LOADED = "WALLPAPERS_LOADED";
        public static final String EXTENSIONS_LOADED = "EXTENSIONS_LOADED";
        public static final String CALENDAR_CHANGED = "CALENDAR_CHANGED";
    }
    public class Request {
        public static final int ADD_EVENT = 1;
        public static final int EDIT_EVENT = 2;
        public static final int ATTENDEE = 4;
        public static final int ICON = 3;
    }
    /**
     * Key names inside the fancal_prefs file that App opens. Changing any value string leaves data
     * already stored under the old key unreadable.
     */
    public class Preference {
        public static final String APP_VERSION = "appVersion";
        public static final String KEY_UUID = "uuid";
        public static final String RECENT_ICONS = "recent_icons";
        public static final String GCM_REG_ID = "registration_id";
        public static final String PREFERENCE_NAME = "fancal_prefs";
        public static final String WALLPAPER_INDEX = "wallpaper_index";
        public static final String SUBSCRIPTIONS_NEXT_UPDATE = "wallpapers_NU";
        public static final String EXTENSIONS_NEXT_UPDATE = "extensions_NU";
        public static final String NEXT_WALLPAPER_ROTATION = "next_rotation";
        public static final String HISTORY_UPDATED = "history_updated";
        public static final String PROGRAMS_INSTRUCTIONS_SHOWN = "program_instructions_shown";
        public static final String COLOR_CODE = "color_code";
        public static final String LOGGED_IN = "logged_id";
    }

    /**
     * Intent action strings. In App, the name Action refers to the imported
     * com.meldaren.action.Action, not to this class.
     */
    public static final class Action {
        public static final String CHECK_CACHE = "com.fancal.action.cache.CHECK";
        public static final String UPDATE_ALL = "com.fancal.action.update.ALL";
        public static final String GET_SUBSCRIPTIONS = "com.fancal.action.update.SUBSCRIPTIONS";
        public static final String GET_HISTORY = "com.fancal.action.update.HISTORY";
        public static final String GET_EXTENSIONS = "com.fancal.action.update.EXTENSIONS";
    }
}
