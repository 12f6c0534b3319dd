/*
 * Persists the app's settings in one private SharedPreferences file and caches two lists in
 * memory: notification sound titles with URIs read from RingtoneManager, and quick phrases stored
 * as a Gson JSON array. Every method takes a Context because none is kept; getters reopen the
 * preferences and setters commit synchronously. The phrase editors go through getPhrases, so the
 * cache is loaded before it changes and then saved whole.
 */
package com.WelreTia.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.WelreTia.Core.CleverSiteManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class CleverPreferences {

    public static final String PREFS_NAME = "CLEVERSITE";
    public static final String SOUND_NOTIFICATION = "SOUND_NOTIFICATION";
    public static final String AWAY_TIME = "AWAY_TIME";
    public static final String DIALOGS_ACTIVITY = "DIALOGS_ACTIVITY";
    public static final String LOGS_ACTIVITY = "LOGS_ACTIVITY";
    public static final String USER_LOGIN = "USER_LOGIN";
    public static final String USER_PASSWORD = "USER_PASSWORD";
    public static final String QUICK_PHRASES = "QUICK_PHRASES";
    public static final String AUTO_LOGIN = "AUTO_LOGIN";
    /**
     * Empty means either not loaded yet or nothing stored; getPhrases reloads from storage
     * whenever it finds this list empty.
     */
    private ArrayList<String> quickPhrases = null;

    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;

    private static CleverPreferences _instance = null;

    /**
     * Title to URI string in cursor row order, which LinkedHashMap keeps; the sound getters rely
     * on that order to pick the first sound or to turn a position into a cursor row.
     */
    private Map<String, String> ringtonObjects = new LinkedHashMap<String, String>();

    private CleverPreferences() {
        super();
        quickPhrases = new ArrayList<String>();
    }

    public static CleverPreferences getInstance() {
        if (_instance == null) {
            _instance = new CleverPreferences();
        }

        return _instance;
    }

    /**
     * Queries RingtoneManager only while the map is empty, then returns the same cached map; the
     * finally block closes the cursor even if reading a row throws.
     */
    public Map<String, String> getNotificationLists(Context context) {
        if (ringtonObjects.size() == 0) {
            Cursor cursor = null;
            try {
                RingtoneManager ringtoneManager = new RingtoneManager(context);
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                cursor = ringtoneManager.getCursor();
                while (cursor.moveToNext()) {
                    ringtonObjects.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return ringtonObjects;
    }

    /**
     * Returns the live cached list, not a copy, so changes made by a caller alter the cache
     * without being saved.
     */
    public ArrayList<String> getPhrases(Context context) {
        if (quickPhrases.size() == 0) {
            return loadPhrases(context);
        } else {
            return quickPhrases;
        }
    }

    /**
     * A phrase already present (by equals) is refused with false and nothing written; otherwise it
     * is appended and the whole list saved.
     */
    public boolean addPhrases(Context context, String newPhrase) {
        if (getPhrases(context).contains(newPhrase)) {
            return false;
        } else {
            quickPhrases.add(newPhrase);
            savePhrases(context);
            return true;
        }
    }

    /**
     * Replaces oldPhrase in place, keeping its position; if oldPhrase is absent nothing changes,
     * yet the list is still saved and true returned.
     */
    public boolean editPhrases(Context context, String editPhrase, String oldPhrase) {
        if (getPhrases(context).contains(oldPhrase)) {
            quickPhrases.set(quickPhrases.indexOf(oldPhrase), editPhrase);
        }

        savePhrases(context);
        return true;
    }

    /**
     * List.remove(Object) drops only the first match; an absent phrase returns false without a
     * write.
     */
    public boolean deletePhrases(Context context, String deletePhrase) {
        if (!getPhrases(context).contains(deletePhrase)) {
            return false;
        } else {
            quickPhrases.remove(deletePhrase);
            savePhrases(context);
            return true;
        }
    }

    /**
     * An empty list is stored as an empty JSON array, which loadPhrases reads back as no phrases.
     */
    public void savePhrases(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();

        Gson gson = new Gson();
        String phrasesGson = gson.toJson(quickPhrases);
        settingsEditor.putString(QUICK_PHRASES, phrasesGson);
        settingsEditor.commit();
    }

    /**
     * Copies into a new ArrayList because the fixed-size list from Arrays.asList could not grow
     * for addPhrases; with the key absent the cache is just emptied.
     */
    public ArrayList<String> loadPhrases(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(QUICK_PHRASES)) {
            String phrasesGson = settings.getString(QUICK_PHRASES, null);

            Gson gson = new Gson();
            String[] array = gson.fromJson(phrasesGson, String[].class);
            quickPhrases = new ArrayList<String>(Arrays.asList(array));
        } else {
            quickPhrases.clear();
        }
        return quickPhrases;
    }

    /**
     * With nothing saved, the first sound in cursor order is chosen and stored, so later calls
     * return the same title; with no sounds on the device and nothing saved it returns an empty
     * string.
     */
    public String getSoundNotification(Context context) {
        getNotificationLists(context);
        String currentSound = "";

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(SOUND_NOTIFICATION)) {
            currentSound = settings.getString(SOUND_NOTIFICATION, null);
        } else {
            if (ringtonObjects.size() > 0) {
                currentSound = ringtonObjects.keySet().toArray()[0].toString();
                setSoundNotification(context, currentSound);
            }
        }

        return currentSound;
    }

    public void setSoundNotification(Context context, String newSound) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        settingsEditor.putString(SOUND_NOTIFICATION, newSound);
        settingsEditor.commit();
    }

    /**
     * Counts map entries up to the case-insensitive title match and passes that count to
     * getRingtoneUri as a cursor row, so the map order must match this manager's cursor rows;
     * getCursor runs first because getRingtoneUri reads that cursor. Returns null when nothing
     * matches or there are no sounds. Example: a title matching the third entry leaves iterator at
     * 2 and yields row 2's URI.
     */
    public Uri getSoundNotificationUri(Context context) {
        Uri uri = null;

        getNotificationLists(context);
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor currentCursor = ringtoneManager.getCursor();

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(SOUND_NOTIFICATION)) {
            String currentSound = settings.getString(SOUND_NOTIFICATION, null);
            if (ringtonObjects.size() > 0) {
                int iterator = 0;
                for (Map.Entry<String, String> entry : ringtonObjects.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(currentSound)) {
                        uri = ringtoneManager.getRingtoneUri(iterator);
                        break;
                    }
                    iterator++;
                }
            }
        } else {
            if (ringtonObjects.size() > 0) {
                uri = ringtoneManager.getRingtoneUri(0);
            }
        }

        if (currentCursor != null) {
            currentCursor.close();
        }

        return uri;
    }

    /**
     * -1 means no away time stored; a stored value comes back as is, in whatever unit setAwayTime
     * received.
     */
    public int getAwayTime(Context context) {
        int time = -1;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(AWAY_TIME)) {
            time = settings.getInt(AWAY_TIME, -1);
        }
        return time;
    }

    public void setAwayTime(Context context, int time) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        settingsEditor.putInt(AWAY_TIME, time);
        settingsEditor.commit();
    }

    public void setUserLogin(Context context, String value) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        settingsEditor.putString(USER_LOGIN, value);
        settingsEditor.commit();
    }

    /**
     * Empty string, not null, when nothing was saved; getUserPassword and getLogFile behave the
     * same way.
     */
    public String getUserLogin(Context context) {
        String userLogin = "";

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(USER_LOGIN)) {
            userLogin = settings.getString(USER_LOGIN, "");
        }

        return userLogin;
    }

    public void setUserPassword(Context context, String value) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        settingsEditor.putString(USER_PASSWORD, value);
        settingsEditor.commit();
    }

    public String getUserPassword(Context context) {
        String userPassword = "";

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(USER_PASSWORD)) {
            userPassword = settings.getString(USER_PASSWORD, "");
        }

        return userPassword;
    }

    /**
     * loadDialogActivity reads this back as String[], so the pair only round-trips when
     * objectPackets serializes to a JSON array of strings.
     */
    public void saveDialogActivity(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();

        Gson gson = new Gson();
        String dialogsGson = gson.toJson(CleverSiteManager.getInstance().objectPackets);
        settingsEditor.putString(DIALOGS_ACTIVITY, dialogsGson);
        settingsEditor.commit();
    }

    /**
     * Empty array, not null, when nothing was saved.
     */
    public String[] loadDialogActivity(Context context) {
        String activeDialogs[] = new String[0];
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(DIALOGS_ACTIVITY)) {
            String dialogsGson = settings.getString(DIALOGS_ACTIVITY, null);

            Gson gson = new Gson();
            activeDialogs = gson.fromJson(dialogsGson, String[].class);
        }

        return activeDialogs;
    }

    public void saveLogFile(Context context, String fileName) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        settingsEditor.putString(LOGS_ACTIVITY, fileName);
        settingsEditor.commit();
    }

    public String getLogFile(Context context) {
        String logFile = "";

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(LOGS_ACTIVITY)) {
            logFile = settings.getString(LOGS_ACTIVITY, "");
        }

        return logFile;
    }

    /**
     * Auto-login counts as on until false is stored.
     */
    public boolean getAutoLogin(Context context) {
        boolean state = true;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(AUTO_LOGIN)) {
            state = settings.getBoolean(AUTO_LOGIN, true);
        }
        return state;
    }

    public void setAutoLogin(Context context, boolean value) {
        if (context != null) {
            settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            settingsEditor = settings.edit();
            settingsEditor.putBoolean(AUTO_LOGIN, value);
            settingsEditor.commit();
        }
    }

    /**
     * The client id itself is the key, so each client keeps one stored message that the next save
     * replaces; a null Context makes this a silent no-op.
     */
    public void saveChatMessageToClient(Context context, String clientId, String message) {
        if (context != null) {
            settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            settingsEditor = settings.edit();
            settingsEditor.putString(clientId, message);
            settingsEditor.commit();
        }
    }

    /**
     * Unlike the setter, this needs a non-null Context.
     */
    public String getChatMessageToClient(Context context, String clientId) {
        String text = "";

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(clientId)) {
            text = settings.getString(clientId, "");
        }

        return text;
    }
}
