package com.torlano.funny.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;
import androidx.preference.PreferenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torlano.funny.R;
import com.torlano.funny.activities.ParentActivity;
import com.torlano.funny.objects.InsoliteCategory;
import com.torlano.funny.objects.InsoliteComment;
import com.torlano.funny.objects.InsoliteContact;
import com.torlano.funny.objects.InsoliteContactMessage;
import com.torlano.funny.objects.InsoliteFeed;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.objects.InsoliteLogin;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.objects.InsoliteWallPost;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {

    private static Model model;

    public Context appContext;
    public AppInterface app;

    private String apiServer;
    private String secureServer;

    public WeakReference<Activity> lastActivity;

    public InsoliteLogin me = null;
    private String device_uid;
    private String app_version;
    private String lastVersion;
    private String admobId;
    private String interstitialId;
    private String mediationId;
    private String rewardId;

    /**
     * Formats a server date as "today at …", "yesterday at …" or a long date; returns an empty
     * string when the input does not parse.
     */
    public String getDisplayDate(String inputDate) {
        //display date
        try {
            Date parsedDate = getInputDateFormatter().parse(inputDate);

            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            // Going back 24 hours from now lands on the previous calendar day, which is then
            // compared field by field.
            yesterday.add(Calendar.HOUR_OF_DAY, -24);

            Calendar parsedCal = Calendar.getInstance();
            parsedCal.setTime(parsedDate);

            //if today
            if (now.get(Calendar.YEAR) == parsedCal.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == parsedCal.get(Calendar.MONTH) &&
                    now.get(Calendar.DATE) == parsedCal.get(Calendar.DATE)) {
                return appContext.getString(R.string.today) + " " + appContext.getString(R.string.at) + " " + getShortOutputDateFormatter().format(parsedDate);
            } else if (yesterday.get(Calendar.YEAR) == parsedCal.get(Calendar.YEAR) &&
                    yesterday.get(Calendar.MONTH) == parsedCal.get(Calendar.MONTH) &&
                    yesterday.get(Calendar.DATE) == parsedCal.get(Calendar.DATE)) {
                return appContext.getString(R.string.yesterday) + " " + appContext.getString(R.string.at) + " " + getShortOutputDateFormatter().format(parsedDate);
            } else return getLongOutputDateFormatter().format(parsedDate);
        } catch (ParseException pe) {
            return "";
        }
    }

    /**
     * Returns null when the input does not parse.
     */
    public Date getDateFromStringUTC(String inputDate) {
        try {
            return getInputDateFormatter().parse(inputDate);
        } catch (ParseException pe) {
            return null;
        }
    }

    public String getStringUTCFromDate(Date inputDate) {
        return getInputDateFormatter().format(inputDate);
    }

    public String getDisplayPostDate(String inputDate) {
        try {
            Date parsedDate = getInputDateFormatter().parse(inputDate);

            return getShortOutputDateFormatter().format(parsedDate);
        } catch (ParseException pe) {
            return "";
        }
    }

    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset; returns an empty
     * string when MD5 is unavailable.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer(32);
            int h;
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking turns the signed byte into 0..255, and the leading zero keeps two digits
                // per byte, e.g. 0x0A becomes "0a", so the result is always 32 characters.
                h = messageDigest[i] & 0xFF;
                if (h < 0x10)
                    hexString.append("0");

                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {

        }
        return "";
    }

    /**
     * The version name is looked up once and cached; an empty string is returned when the package
     * is not found, and the lookup is retried on the next call.
     */
    public String getAppVersion() {

        if (app_version == null) {
            try {
                // From API 33 the flags are passed as a PackageInfoFlags object instead of an int.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    app_version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
                } else {
                    app_version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return app_version == null ? "" : app_version;
    }

    public String getAppName() {
        return appContext.getString(R.string.app_name);
    }

    public String getAndroidID() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Uppercase MD5 of ANDROID_ID, or null when the system returns no id.
     */
    public String getAdmobDeviceID() {
        String s = getAndroidID();
        if (s != null)
            return md5(s).toUpperCase(Locale.US);

        return null;
    }

    public String getFBDeviceID() {
        SharedPreferences prefs = appContext.getSharedPreferences("FBAdPrefs", 0);
        return prefs.getString("deviceIdHash", null);
    }

    /**
     * Returns the cached id when present; otherwise reads the stored one, drops it if the device
     * model differs from the saved model, and generates a new one if none is left.
     */
    private String getDeviceUid() {
        if (device_uid != null) return device_uid;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        device_uid = settings.getString("deviceID", null);

        String androidModel = android.os.Build.MODEL;
        String androidModelLocal = settings.getString("insolite_device_model", null);

        // A stored id is discarded only when both the current and the saved model are non-empty
        // and differ; an empty value on either side keeps the stored id.
        if (androidModel != null && androidModel.length() > 0 && androidModelLocal != null && androidModelLocal.length() > 0) {
            if (!androidModelLocal.equals(androidModel)) {
                device_uid = null; //reset device id
            }
        }

        //save model if has changed
        if (androidModelLocal == null || androidModelLocal.length() == 0 || (androidModel != null && androidModel.length() > 0 && !androidModelLocal.equals(androidModel))) {
            settings.edit().putString("insolite_device_model", androidModel).apply();
        }

        if (device_uid != null && device_uid.length() > 0)
            return device_uid;

        String androidId = getAndroidID();

        // The constant is a known shared ANDROID_ID value, so it is treated like a missing id and
        // replaced by a random UUID; the hash then differs on every regeneration.
        if (androidId == null || androidId.equals("") || androidId.equals("9774d56d682e549c")) {
            androidId = UUID.randomUUID().toString();
            device_uid = md5(appContext.getPackageName() + androidId);
        } else device_uid = md5(appContext.getPackageName() + androidId);

        // Persisting the hash keeps the same uid across launches until the model changes or the
        // preferences are cleared.
        settings.edit().putString("deviceID", device_uid).apply();

        return device_uid;
    }

    private void apiUpdateDevice() {
        Date now = new Date();
        // Short English zone name, picking the daylight variant when the current moment is in
        // daylight time.
        String timezone = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(now), TimeZone.SHORT, Locale.ENGLISH);
        // Offset in seconds including daylight saving when active, e.g. raw +3600000 ms plus
        // 3600000 ms DST gives "7200".
        String gmtSec = "" + ((TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(now) ? TimeZone.getDefault().getDSTSavings() : 0)) / 1000);
        String androidId = getAndroidID();

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", appContext.getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("uuid", getDeviceUid()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("sys_machine", Build.MODEL));
        nameValuePairs.add(new Pair<>("sys_version", Build.VERSION.RELEASE));
        nameValuePairs.add(new Pair<>("sys_rom", Build.DISPLAY));
        nameValuePairs.add(new Pair<>("language", appContext.getString(R.string.current_language)));
        nameValuePairs.add(new Pair<>("sys_language", Locale.getDefault().getLanguage()));
        nameValuePairs.add(new Pair<>("timezone", timezone));
        nameValuePairs.add(new Pair<>("gmt_sec", gmtSec));
        nameValuePairs.add(new Pair<>("uuid_vendor", (androidId != null ? androidId : "")));
        nameValuePairs.add(new Pair<>("sys_vendor", Build.BRAND));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(secureServer + "update_device.php");
        remoteExecutor.setNameValuePairs(nameValuePairs);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiUpdateDevice");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            @Override
            public void onAsyncCompletion(boolean success, String result) {
                // Runs in the async callback; any non-OK status, missing "app" object or
                // unparsable body leaves the previous ids unchanged, which stay null until a
                // successful response.
                if (success && result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status") && json.optString("status").equals("OK")) {
                            JSONObject jsonApp = json.optJSONObject("app");
                            if (jsonApp != null) {
                                // server values override the app's default ad ids
                                lastVersion = jsonApp.optString("vers");
                                admobId = jsonApp.optString("admob", app.getAdmobId());
                                interstitialId = jsonApp.optString("interstitial", app.getInterstitialId());
                                mediationId = jsonApp.optString("mediafb", app.getMediationId());
                                rewardId = jsonApp.optString("reward", app.getRewardId());
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
            }
        });
        remoteExecutor.execute();
    }

    public void apiUpdateToken(String token) {
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", appContext.getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("uuid", getDeviceUid()));
        nameValuePairs.add(new Pair<>("token", token));
        nameValuePairs.add(new Pair<>("dev", "0"));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(secureServer + "update_token.php");
        remoteExecutor.setNameValuePairs(nameValuePairs);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiUpdateToken");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            @Override
            public void onAsyncCompletion(boolean success, String result) {
            }

            @Override
            public void onCompletion(boolean success, String result) {
            }
        });
        remoteExecutor.execute();
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public String getAdmobId() {
        return admobId;
    }

    public String getInterstitialId() {
        return interstitialId;
    }

    public String getMediationId() {
        return mediationId;
    }

    public String getRewardId() {
        return rewardId;
    }

    /**
     * Returns null when no raw resource of that name exists or it cannot be read.
     */
    public static String readFromResource(Context context, String resource) {
        String retString = null;
        // getIdentifier returns 0 for an unknown name, so that case is skipped before opening.
        int resId = context.getResources().getIdentifier(resource, "raw", context.getPackageName());
        if (resId != 0) {
            try {
                InputStream is = context.getResources().openRawResource(resId);
                retString = stream2String(is);
                is.close();
            } catch (Resources.NotFoundException e) {  // No raw resource exists
                retString = null;
            } catch (IOException e) {
                retString = null;
            }
        }

        return retString;
    }

    /**
     * Returns null on any read error; the reader is closed only on success.
     */
    public static String stream2String(InputStream input) {
        try {
            final InputStreamReader reader = new InputStreamReader(input);
            StringBuilder builder = new StringBuilder();
            final char[] buffer = new char[4096];
            int read;
            // Stops when read returns -1 at end of stream; a zero-length read would also stop it.
            while ((read = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, read);
            }
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public void saveUserEmailToSharedPreferences(String email) {
        SharedPreferences prefs = appContext.getSharedPreferences("InsoliteUserEmail", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("insoliteUserEmail", email);
        editor.apply();
    }

    /**
     * Returns an empty string when no email has been saved.
     */
    public String getUserEmailFromSharedPreferences() {
        SharedPreferences prefs = appContext.getSharedPreferences("InsoliteUserEmail", 0);
        if (prefs != null) {
            return prefs.getString("insoliteUserEmail", "");
        } else {
            // return nothing or null if shared prefs is not found
            return null;
        }
    }

    public void saveUserNavigationModeToSharedPreferences(int goDark) {
        SharedPreferences prefs = appContext.getSharedPreferences("UserNavigationMode", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("navigationMode", goDark);
        editor.apply();
    }

    /**
     * Defaults to 0 when no mode has been saved.
     */
    public int getUserNavigationModeFromSharedPreferences() {
        SharedPreferences prefs = appContext.getSharedPreferences("UserNavigationMode", 0);
        return prefs.getInt("navigationMode", 0);
    }

    public String loadFromInternalStorage(String filename) {
        return loadFromFile(appContext.getFilesDir() + "/" + filename);
    }

    /**
     * Any failure while serializing or writing is ignored, so the stored copy may lag behind the
     * in-memory user.
     */
    public void saveMeToInternalStorage() {
        try {
            if (me != null) {
                JSONObject jsonSave = me.getJSONObject();
                if (jsonSave != null) {
                    FileOutputStream fos = appContext.openFileOutput("InsoliteUserMe", Context.MODE_PRIVATE);
                    fos.write(jsonSave.toString().getBytes());
                    fos.close();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Sets me to null when the file is absent or its JSON does not parse.
     */
    public void InsoliteLoginFromInternalJSONObject() {
        String json = loadFromInternalStorage("InsoliteUserMe");
        InsoliteLogin insoliteLogin = null;
        if (json != null) {
            try {
                insoliteLogin = InsoliteLogin.fromInternalJSONObject(new JSONObject(json));
            } catch (JSONException ex) {
            }
        }

        me = insoliteLogin;
    }

    public void deleteUserFromInternalStorage() {
        File dir = appContext.getFilesDir();
        File file = new File(dir, "InsoliteUserMe");
        file.delete();
    }

    /**
     * Linear scan of the followed ids; false when no user is logged in or there is no follow list.
     */
    public boolean isFollowing(int idUser) {
        if (me != null && me.getFollow() != null) {
            for (int i = 0; i < me.getFollow().size(); i++) {
                if (idUser == me.getFollow().get(i))
                    return true;
            }
        }
        return false;
    }

    public boolean removeFollowed(int idUser) {
        if (me != null && me.getFollow() != null) {
            for (int i = 0; i < me.getFollow().size(); i++) {
                // Only the first matching id is removed and then the user is saved.
                if (me.getFollow().get(i) == idUser) {
                    me.getFollow().remove(i);
                    saveMeToInternalStorage();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false for a duplicate; returns true even when nothing is added because no user or
     * list exists.
     */
    public boolean addFollow(int idUser) {
        boolean bflag = true;
        if (me != null && me.getFollow() != null) {
            for (int i = 0; i < me.getFollow().size(); i++) {
                if (me.getFollow().get(i) == idUser)
                    bflag = false;
            }
        }

        if (bflag && me != null && me.getFollow() != null) {
            me.getFollow().add(idUser);
            saveMeToInternalStorage();
        }

        return bflag;
    }

    private static void playSound(Context context, int soundRes) {
        if(context == null)
            return;

        // Builds a resource URI from the numeric raw id under the application package.
        Uri soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + soundRes);

        if (soundUri == null) return;

        Ringtone notif = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);

        if (notif == null) return;

        // Plays through the notification stream so the sound follows the notification volume.
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        notif.setAudioAttributes(aa);
        notif.play();

    }

    public void playReceiveSound() {
        playSound(appContext, R.raw.mess);
    }

    public void playSentSound() {
        playSound(appContext, R.raw.sent);
    }

    public void playTicSound() {
        playSound(appContext, R.raw.tic);
    }

    /**
     * Without Play services the token is not fetched; a resolvable error prompts the user instead.
     */
    private void registerPush() {
        int gcmStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
        if (gcmStatus == ConnectionResult.SUCCESS) {
            UpdateTokenPush();
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(gcmStatus)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            long lastMillis = prefs.getLong("lastGcmAlert", 0);
            long newMillis = new Date().getTime();

            // alert at most once a week
            if (lastMillis == 0 || Math.abs(newMillis - lastMillis) >= (1000 * 60 * 60 * 24 * 7)) {
                if (lastActivity != null) {
                    ParentActivity activity = (ParentActivity) lastActivity.get();
                    // The alert time is stored only when an activity could show the dialog, so a
                    // missed alert is retried on the next call.
                    if (activity != null) {
                        activity.dialogAlertGcmError(gcmStatus);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("lastGcmAlert", newMillis);
                        editor.apply();
                    }
                }
            }
        }
    }

    private void UpdateTokenPush() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            // Only a non-empty token is sent to the server.
                            if (token != null && !token.equals("")) {
                                apiUpdateToken(token);
                            }
                        }
                    });
        } catch (Exception ex) {
        }
    }

    public void dialogAlertPush(String title, String text) {
        if (text == null || text.length() == 0)
            return;

        if (lastActivity != null) {
            final ParentActivity activity = (ParentActivity) lastActivity.get();
            if (activity != null) {
                // Skips finishing or destroyed activities; the dialog itself is posted to the UI
                // thread.
                if (!activity.isFinishing() && !activity.isDestroyedCompat()) {
                    final String titleFinal;
                    final String textFinal = text;
                    // An empty or null title falls back to the app name.
                    if (title == null || title.length() == 0)
                        titleFinal = getAppName();
                    else
                        titleFinal = title;

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.dialogAlert(titleFinal, textFinal);
                        }
                    });
                }
            }
        }
    }

    // Full name filter
    public boolean isValidFullName(String name) {
        // Lowercasing first makes the reserved-word check case-insensitive; name must not be null.
        name = name.toLowerCase();
        return !name.contains("admin") && !name.contains("moderat") && !name.contains("marocinsolite") && !name.contains("maroc insolite");
    }

    public interface ApiOnCompletionListener {
        public void onCompletion(boolean success, Object result);
    }

    public void apiGetFeed(final int last, final int limit, final FeedOnCompletionListener listener) {
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", appContext.getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("id_user", (me != null ? ("" + me.getIdUser()) : "0")));
        nameValuePairs.add(new Pair<>("last", last + ""));
        nameValuePairs.add(new Pair<>("limit", limit + ""));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(apiServer + "feed.php");
        remoteExecutor.setNameValuePairs(nameValuePairs);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiGetFeed");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteFeed feed = null;

            public void onAsyncCompletion(boolean success, String result) {
                // Parsing happens in the async callback and the result is kept in the listener
                // field for onCompletion to deliver.
                if (success && (feed = getFeedFromJson(result)) != null) {
                    // Only the first page (last == 0) is cached, per user or globally when logged
                    // out, matching the key read by getFeedFromCache.
                    if (last == 0) {
                        saveToCache(result, (me != null ? ("feed_" + me.getIdUser()) : "feed_global"));
                    }
                }
            }

            // Reports failure with a null feed when the request failed or the body did not parse
            // into a feed.
            public void onCompletion(boolean success, String result) {
                if (success && feed != null) {
                    if (listener != null) {
                        listener.onCompletion(true, feed);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });
        remoteExecutor.execute();
    }

    public InsoliteFeed getFeedFromCache() {

        String json = loadFromCache((me != null ? ("feed_" + me.getIdUser()) : "feed_global"));

        if (json != null) {
            return getFeedFromJson(json);
        }

        return null;
    }

    /**
     * Returns null for null input, invalid JSON, a status other than "OK", a missing "feed" key or
     * a null parse result.
     */
    public static InsoliteFeed getFeedFromJson(String result) {
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                if (!json.isNull("status") && json.optString("status").equals("OK") && !json.isNull("feed")) {
                    InsoliteFeed insoliteFeed = InsoliteFeed.fromJSONObject(json);
                    if (insoliteFeed != null) {
                        return insoliteFeed;
                    }
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    public void pauseActivity(Activity activity) {
    }

    public interface ListMessagesOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteContactMessage> listContacts);
    }

    public interface ListImagesOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteImage> listContacts);
    }

    public interface ListContactsOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteContact> listContacts);
    }

    public interface ListCategoriesOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteCategory> listCategories);
    }

    public interface ListUsersOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteUser> listUsers);
    }

    public interface ListWallPostsOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteWallPost> listWallPosts);
    }

    public interface FeedOnCompletionListener {
        public void onCompletion(boolean success, InsoliteFeed feed);
    }

    public interface ListCommentsOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteComment> listComments);
    }

    public class ImgMessage {
        public int id;
        public String text;
    }
}
