/*
 * Holds the app's shared client state and talks to the backend. One lazily created instance keeps
 * the server base URLs, the signed-in user in the public field me, the unread count and the number
 * of started activities. Most api* methods post the same app_identifier, app_version and sys_os
 * form fields plus their own through a RemoteExecutor. They parse the JSON reply for a status of
 * OK or ERR in onAsyncCompletion and report to a listener in onCompletion. Parsable list replies
 * are written raw to files in the app cache directory, and the matching *FromCache methods
 * re-parse them with the same *FromJson parser. Activities must call startActivity and
 * stopActivity in pairs, because the first start of a session refreshes the device record,
 * re-checks the user and registers for push.
 */
package com.torlano.funny.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torlano.funny.R;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.ParentActivity;
import com.torlano.funny.objects.InsoliteCategory;
import com.torlano.funny.objects.InsoliteComment;
import com.torlano.funny.objects.InsoliteContact;
import com.torlano.funny.objects.InsoliteContactMessage;
import com.torlano.funny.objects.InsoliteFeed;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.objects.InsoliteLogin;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.objects.InsoliteWall;
import com.torlano.funny.objects.InsoliteWallPost;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single process-wide instance. The constructor is private, so code obtains it through
 * getModel(Context), which must run once before getModel() or getInstance() return anything but
 * null. Its fields me, unread, app, appContext and lastActivity are public, so any class can read
 * or replace them directly.
 */
public final class Model {

  /**
   * Preference key under which getDeviceUid stores the Build.MODEL it last saw; a different model
   * on a later run discards the stored device ID.
   */
  private static final String PREF_DEVICE_MODEL = "insolite_device_model";
  /**
   * Preference key holding the device ID built by getDeviceUid, so the same uuid value is sent
   * across restarts of the app.
   */
  private static final String PREF_DEVICE_ID = "deviceID";
  /**
   * The one instance, created by the first getModel(Context) call and kept for the life of the
   * process.
   */
  private static Model model;

  //API servers
  private String apiServer;
  /**
   * Base URL for the login, signup, relogin, logout, account deletion, password, email, user
   * update, contact list, message list, text message, device and push token calls; the other API
   * calls use apiServer.
   */
  private String secureServer;
  /**
   * Base for full-size image files and category icons (getImageURL, getIconURLFromFileName);
   * message images are built on apiServer instead.
   */
  private String imgServer;
  /**
   * Memo for getDeviceUid; null until its first call in this process, then returned without
   * touching preferences.
   */
  private String device_uid;
  /**
   * Ad unit IDs, seeded from app in load() and replaced by the values of a successful
   * apiUpdateDevice reply, so they can change once per session start.
   */
  private String admobId;
  private String interstitialId;
  private String mediationId;
  private String rewardId;
  /**
   * Version string from the server's app object; null until an apiUpdateDevice reply carrying that
   * object arrives, and empty when the object has no vers value.
   */
  private String lastVersion;
  /**
   * Memo for getAppVersion; it stays null while the package lookup fails, so the lookup is retried
   * on each call.
   */
  private String app_version;
  /**
   * Each formatter is built by its getter on first use and then reused for the life of the
   * instance.
   */
  private SimpleDateFormat longOutputDateFormatter = null;
  private SimpleDateFormat shortOutputDateFormatter = null;
  private SimpleDateFormat inputDateFormatter = null;
  /**
   * How many activities are between startActivity and stopActivity; it decides session start and
   * stop and the answer of isAppInForeground.
   */
  private int nbActivities;
  /**
   * Time in milliseconds of the last session start or stop, 0 before the first start; start()
   * compares it with now to decide whether a new session begins.
   */
  private long lastStart;
  /**
   * Always the application context, because getModel stores getApplicationContext(), so the
   * singleton holds on to no activity.
   */
  public Context appContext;
  /**
   * Signed-in user, or null when signed out; calls that need a user test it first, and most of
   * them report (false, null) at once when it is null.
   */
  public InsoliteLogin me = null;
  /**
   * Instance of the class named after the package plus .App, created by reflection in getModel;
   * load() reads the default ad IDs from it right away.
   */
  public AppInterface app;
  /**
   * Unread message total, set by apiCountUnread and apiListContacts, zeroed by logout and written
   * to the launcher badge when the last activity stops.
   */
  public int unread;
  /**
   * Most recent activity, held weakly so a destroyed activity can be collected; registerPush and
   * dialogAlertPush show their dialogs on it and skip them when it is gone.
   */
  public WeakReference<ParentActivity> lastActivity;

  /**
   * Private, so getModel is the only way to obtain an instance.
   */
  private Model() {
  }

  /**
   * Creates and loads the instance on the first call; later calls ignore the context passed in and
   * return the same object.
   */
  public static Model getModel(Context appContext) {

    if (model == null) {
      model = new Model();
      // Storing the application context rather than the argument means an activity passed here is
      // never retained.
      model.appContext = appContext.getApplicationContext();

      try {
        // The class name is the runtime package name followed by .App; for example a package
        // com.example.app loads com.example.app.App.
        Class appClass = Class.forName(model.appContext.getPackageName() + ".App");

        // newInstance needs an accessible no-argument constructor; any failure, including a
        // missing class, is swallowed and leaves app null.
        model.app = (AppInterface) appClass.newInstance();

      } catch (Exception e) {
        //ignore
      }

      // Runs after app is assigned because load() reads the default ad IDs from it.
      model.load();
    }
    return model;
  }

  /**
   * Returns null until getModel(Context) has run once.
   */
  public static Model getModel() {
    return model;
  }

  /**
   * Same as getModel(); both return the shared instance or null.
   */
  public static Model getInstance() {
    return model;
  }

  /**
   * Prepares the instance once: server URLs, session counters, the saved user, default ad IDs and
   * SDK setup, in that order.
   */
  private void load() {
    // The three default base URLs are stored Base64-encoded and decoded here into plain strings.
    byte[] data = Base64.decode("aHR0cDovL2FwaS5pbnNvbGl0ZS5iYWJkcmVhbXMuY29tL2FwaS9pbnNvbGl0ZS8=", Base64.DEFAULT);
    apiServer = new String(data);

    data = Base64.decode("aHR0cHM6Ly9hcGkuaW5zb2xpdGUuYmFiZHJlYW1zLmNvbS9hcGkvaW5zb2xpdGUv", Base64.DEFAULT);
    secureServer = new String(data);

    data = Base64.decode("aHR0cDovL2ltZy5pbnNvbGl0ZS5iYWJkcmVhbXMuY29tL2FwaS9pbnNvbGl0ZS8=", Base64.DEFAULT);
    imgServer = new String(data);

    // A URL stored under the "insolite_server" preference replaces all three servers.
    String server = PreferenceManager.getDefaultSharedPreferences(appContext).getString("insolite_server", null);
    // Only a value beginning with http is taken, so a missing or malformed preference keeps the
    // decoded defaults.
    if (server != null && server.startsWith("http")) {
      apiServer = server;
      secureServer = server;
      imgServer = server;
    }

    // Zeroed counters make the first startActivity begin a new session.
    nbActivities = 0;
    lastStart = 0;

    // Restores me from the file that saveMeToInternalStorage writes, so a user signed in on an
    // earlier run is signed in again before any activity starts.
    InsoliteLoginFromInternalJSONObject();

    // Defaults come from app; apiUpdateDevice may replace them later with server values.
    admobId = app.getAdmobId();
    interstitialId = app.getInterstitialId();
    mediationId = app.getMediationId();
    rewardId = app.getRewardId();

    // Each SDK setup step is wrapped on its own, so a failure there does not stop load().
    try {
      FacebookSdk.setIsDebugEnabled(false);
    } catch (Exception e) {

    }

    try {

      // init firebase
      FirebaseApp.initializeApp(appContext);

    } catch (Exception ignored) {

    }
  }

  /**
   * Begins a session when none has run yet or when the app has been away for at least
   * G.SESSION_LENGTH minutes (the value times 60,000 ms). For example, with a value of 30, coming
   * back after 29 minutes skips the refresh and coming back after 31 minutes repeats it. Math.abs
   * also makes a clock moved back by more than that span count as a new session.
   */
  private void start() {
    long time = new Date().getTime();
    if (lastStart == 0 || Math.abs(time - lastStart) >= G.SESSION_LENGTH * 60 * 1000) {
      // The device record is refreshed first, also for signed-out users, then the saved user is
      // re-checked with the server.
      apiUpdateDevice();
      if (me != null) {
        apiRelogin();

        // Facebook takes priority when both social IDs are set; users who signed in by email only
        // get apiRelogin.
        if (me.getIdFb().length() > 0) {
          reloginFb();
        } else if (me.getIdGp().length() > 0) {
          reloginGp();
        }

      }
      // Push registration is repeated each session, so a changed token reaches the server.
      registerPush();
    }
    // Updated even when no refresh ran, so quick switches between activities keep the current
    // session alive.
    lastStart = time;
  }

  /**
   * Runs when the last started activity stops; the stop time becomes the point from which the next
   * start measures the gap.
   */
  private void stop() {
    lastStart = new Date().getTime();
    // The launcher badge is only refreshed on going to the background, with the unread count known
    // at that moment.
    setAppBadge(appContext, unread);
  }

  /**
   * Must be paired with stopActivity by each activity. The cast means only ParentActivity
   * subclasses may call it; any other Activity throws ClassCastException. Only the first of
   * several started activities begins a session.
   */
  public void startActivity(Activity activity) {
    lastActivity = new WeakReference<ParentActivity>((ParentActivity) activity);
    nbActivities++;

    if (nbActivities == 1) {
      start();
    }
  }

  /**
   * Decrements the count; at zero or below it ends the session, resets the count to 0 so an extra
   * stop cannot leave it negative, and drops the activity reference.
   */
  public void stopActivity(Activity activity) {
    nbActivities--;
    if (nbActivities <= 0) {
      stop();
      nbActivities = 0;
      lastActivity = null;
    }
  }

  /**
   * Updates the tracked activity only while a session runs (lastActivity set); a resume seen after
   * the last stop is ignored.
   */
  public void resumeActivity(Activity activity) {
    if (lastActivity != null && lastActivity.get() != activity) {
      lastActivity = new WeakReference<ParentActivity>((ParentActivity) activity);
    }
  }

  /**
   * True while at least one activity is between start and stop.
   */
  public boolean isAppInForeground() {
    return nbActivities > 0;
  }

  /**
   * Sends a broadcast carrying the count, this package name and the MainActivity class name in
   * badge extras; any exception is swallowed, so a failed badge update never breaks stop().
   */
  public static void setAppBadge(Context context, int count) {
    try {
      Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
      intent.putExtra("badge_count", count);
      intent.putExtra("badge_count_package_name", context.getApplicationContext().getPackageName());
      intent.putExtra("badge_count_class_name", MainActivity.class.getName());
      context.sendBroadcast(intent);
    } catch (Exception ignored) {

    }
  }

  /**
   * Zero until the first session start.
   */
  public long getLastStart() {
    return this.lastStart;
  }

  /**
   * Installs a one-shot access token tracker: on the next token change it sends a Graph me request
   * with the new token and then stops tracking.
   */
  public void reloginFb() {

    new AccessTokenTracker() {
      @Override
      protected void onCurrentAccessTokenChanged(
        AccessToken oldAccessToken,
        final AccessToken currentAccessToken) {
        // A null new token skips the request but still stops tracking, so the tracker acts on one
        // change only.
        if (currentAccessToken != null) {
          GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
              if (response != null) {

                response.getError();

              }
            }
          });
          request.executeAsync();

        }
        stopTracking();
      }
    }.startTracking();
  }

  /**
   * Asks GoogleSignIn for the account last signed in on this device.
   */
  public void reloginGp() {
    GoogleSignIn.getLastSignedInAccount(appContext);
  }

  /**
   * Asks the server for the signed-in user's unread message count and stores it in unread. Signed
   * out, it reports (false, null) without any request.
   */
  public void apiCountUnread(final ApiOnCompletionListener listener) {
    if (me == null) {
      if (listener != null) {
        listener.onCompletion(false, null);
      }
      return;
    }

    // Form fields are an ordered list of name and value pairs that RemoteExecutor posts.
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
    // id_user is read from me when the request is built; a later sign-out does not change a
    // request already sent.
    nameValuePairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    // Each endpoint URL is a base, the endpoint name and the suffix in G.PHP joined together.
    remoteExecutor.setUrl(apiServer + G.API_COUNT_UNREAD + G.PHP);
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiCountUnread");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      // Set by onAsyncCompletion when the reply parsed; onCompletion reads it to choose the
      // outcome.
      boolean isUnread = false;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        // A failed request skips parsing and leaves isUnread false.
        if (completed) {

          try {
            JSONObject jsonObj = new JSONObject(body);

            // A missing or non-OK status, or a missing nb_unread, leaves unread as it was.
            if (jsonObj.isNull("status")
              || !jsonObj.optString("status").equals("OK")
              || jsonObj.isNull("nb_unread")
            ) {
              return;
            }

            // optInt gives 0 when the value is not a number.
            unread = jsonObj.optInt("nb_unread");

            isUnread = true;
          } catch (JSONException e) {
          }
        }
      }

      @Override
      public void onCompletion(boolean completed, String body) {
        // On success the listener gets Boolean true, not the count, so callers read unread
        // themselves; setPackage limits the broadcast to this app.
        if (completed && isUnread) {
          if (listener != null) {
            listener.onCompletion(true, isUnread);
          }
          final Intent intentUpdateMainUI = new Intent(G.BROADCAST_COUNT_UNREAD_CHANGED);
          intentUpdateMainUI.setPackage(appContext.getPackageName());
          appContext.sendBroadcast(intentUpdateMainUI);


        } else {
          if (listener != null) {
            listener.onCompletion(false, null);
          }
        }
      }
    });

    remoteExecutor.execute();
  }


  /**
   * Fetches the category list; on success the listener gets the parsed list and the raw reply is
   * cached as listCategories. Any failure gives (false, null).
   */
  public void apiListCategories(final ListCategoriesOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(apiServer + G.API_LIST_CATEGORIES + G.PHP);
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiListCategories");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      ArrayList<InsoliteCategory> resultList = null;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

          // Parsing comes before caching and only a parsable reply is written, so a bad reply
          // never replaces a good cached copy.
          resultList = getCategoriesFromJson(body);

          if (resultList != null) {
            saveToCache(body, "listCategories");
          }
        }
      }

      @Override
      public void onCompletion(boolean completed, String body) {
        // Both tests are needed: a completed request whose body did not parse still reports
        // (false, null).
        if (completed && resultList != null) {
          if (listener != null) {
            listener.onCompletion(true, resultList);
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

  /**
   * Returns null for malformed JSON, a status other than OK, or a missing or non-array categories
   * value. Entries that InsoliteCategory.fromJSONObject rejects are dropped. A rand category with
   * 50 images and an empty param and file name is always appended, so three server categories give
   * a list of four.
   */
  public ArrayList<InsoliteCategory> getCategoriesFromJson(String jsonString) {

    try {
      JSONObject jsonObj = new JSONObject(jsonString);

      if (jsonObj.isNull("status")
        || !jsonObj.optString("status").equals("OK")
        || jsonObj.isNull("categories")
      ) {
        return null;
      }

      // optJSONArray returns null when categories is not an array, which falls through to the
      // final null.
      JSONArray array = jsonObj.optJSONArray("categories");
      if (array != null) {
        ArrayList<InsoliteCategory> result = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
          JSONObject categoryObject = array.optJSONObject(i);
          InsoliteCategory category = InsoliteCategory.fromJSONObject(categoryObject);
          if (category != null) {
            result.add(category);
          }
        }

        // The added entry is built locally, so it appears in fresh and in cached lists alike.
        InsoliteCategory category = new InsoliteCategory();
        category.setCatego("rand");
        category.setNbImages(50);
        category.setParam("");
        category.setFileName("");
        result.add(category);

        return result;
      }
    } catch (JSONException e) {
    }

    return null;
  }

  /**
   * Reads and parses the cached reply, then sorts it with the category type's natural order; lists
   * passed on by apiListCategories are not sorted.
   */
  public ArrayList<InsoliteCategory> getCategoriesFromCache() {
    String cache = loadFromCache("listCategories");
    if (cache != null) {
      ArrayList<InsoliteCategory> categories = getCategoriesFromJson(cache);
      // A cache file cut short (the disk full when it was written) does not parse.
      if (categories != null) {
        Collections.sort(categories);
      }
      return categories;
    }
    return null;
  }

  /**
   * True when the cache file is missing or more than ten minutes old.
   */
  public boolean isCacheCategoriesOld() {
    return isCacheOld("listCategories");
  }

  /**
   * Fetches the images of one category with its parameter; each catego and param pair has its own
   * cache file, for example catego top with param 2 is cached as listImages_top_2.
   */
  public void apiListImages(final String catego, final String param, final ListImagesOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
    nameValuePairs.add(new Pair<String, String>("catego", catego));
    nameValuePairs.add(new Pair<String, String>("param", param));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(apiServer + G.API_LIST_IMAGES + G.PHP);
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiListImages");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      ArrayList<InsoliteImage> resultList = null;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

          // Only a parsed reply is cached, under the same name that getImagesFromCache and
          // isCacheImagesOld build.
          resultList = getImagesFromJson(body);

          if (resultList != null) {
            saveToCache(body, "listImages_" + catego + "_" + param);
          }
        }
      }

      @Override
      public void onCompletion(boolean completed, String body) {
        if (completed && resultList != null) {
          if (listener != null) {
            listener.onCompletion(true, resultList);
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

  /**
   * Returns null for bad JSON, a non-OK status or no images array. The result has one entry per
   * array element, in order, each as InsoliteImage.fromJSONObject returns it.
   */
  public ArrayList<InsoliteImage> getImagesFromJson(String jsonString) {

    try {
      JSONObject jsonObj = new JSONObject(jsonString);

      if (jsonObj.isNull("status")
        || !jsonObj.optString("status").equals("OK")
        || jsonObj.isNull("images")
      ) {
        return null;
      }

      JSONArray array = jsonObj.optJSONArray("images");
      if (array != null) {
        ArrayList<InsoliteImage> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject imageObject = array.optJSONObject(i);
          InsoliteImage image = InsoliteImage.fromJSONObject(imageObject);
          result.add(image);
        }

        return result;
      }
    } catch (JSONException e) {
    }

    return null;
  }

  /**
   * Picks one of four icon folders: wide with retina gives icon320, wide alone icon160, retina
   * alone icon180, neither icones. For example wide and not retina for cat.png gives imgServer
   * followed by icon160/cat.png.
   */
  public String getIconURLFromFileName(String fileName, boolean wide, boolean retina) {

    if (wide) {
      if (retina) {
        return imgServer + "icon320/" + fileName;
      } else {
        return imgServer + "icon160/" + fileName;
      }
    } else {
      if (retina) {
        return imgServer + "icon180/" + fileName;
      } else {
        return imgServer + "icones/" + fileName;
      }
    }
  }

  /**
   * Full-size images live under images/ on imgServer.
   */
  public String getImageURL(InsoliteImage image) {
    return imgServer + "images/" + image.getFileName();
  }

  /**
   * Message attachments are served from apiServer under user_img/, not from imgServer.
   */
  public String getMessageImageURLFromFileName(String fileName) {

    return apiServer + "user_img/" + fileName;
  }

  /**
   * Null when nothing is cached for this pair or the cached text does not parse.
   */
  public ArrayList<InsoliteImage> getImagesFromCache(String catego, String param) {
    String cache = loadFromCache("listImages_" + catego + "_" + param);
    if (cache != null) {
      return getImagesFromJson(cache);
    }
    return null;
  }

  /**
   * Same cache name as apiListImages, so the age reflects its last successful fetch.
   */
  public boolean isCacheImagesOld(String catego, String param) {
    return isCacheOld("listImages_" + catego + "_" + param);
  }

  /**
   * Fetches the comments of one image; a parsed reply is cached as listComments_ followed by the
   * image ID.
   */
  public void apiListComments(final int idImage, final ListCommentsOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
    nameValuePairs.add(new Pair<String, String>("id_image", "" + idImage));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(apiServer + G.API_LIST_COMMENTS + G.PHP);
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiListComments");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      ArrayList<InsoliteComment> resultList = null;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

          resultList = getCommentsFromJson(body);

          if (resultList != null) {
            saveToCache(body, "listComments_" + idImage);
          }
        }
      }

      @Override
      public void onCompletion(boolean completed, String body) {
        if (completed && resultList != null) {
          if (listener != null) {
            listener.onCompletion(true, resultList);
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

  /**
   * Returns null for bad JSON, a non-OK status or no comments array; entries the comment parser
   * rejects are skipped.
   */
  public ArrayList<InsoliteComment> getCommentsFromJson(String jsonString) {
    try {
      JSONObject jsonObj = new JSONObject(jsonString);

      if (jsonObj.isNull("status")
        || !jsonObj.optString("status").equals("OK")
        || jsonObj.isNull("comments")
      ) {
        return null;
      }

      JSONArray array = jsonObj.optJSONArray("comments");
      if (array != null) {
        ArrayList<InsoliteComment> result = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
          JSONObject commentObject = array.optJSONObject(i);
          InsoliteComment comment = InsoliteComment.fromJSONObject(commentObject);
          if (comment != null) {
            result.add(comment);
          }
        }

        return result;
      }
    } catch (JSONException e) {
    }

    return null;
  }

  /**
   * Null when no comments for this image were cached or the file does not parse.
   */
  public ArrayList<InsoliteComment> getCommentsFromCache(int idImage) {
    String cache = loadFromCache("listComments_" + idImage);
    if (cache != null) {
      return getCommentsFromJson(cache);
    }
    return null;
  }

  /**
   * Signs in with email and password on secureServer. The password is sent as the MD5 hex of the
   * password followed by the package name, so abc in package com.example.app is hashed as
   * abccom.example.app.
   */
  public void apiLogin(String email, String password, final ApiOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
    nameValuePairs.add(new Pair<String, String>("email", email));
    nameValuePairs.add(new Pair<String, String>("password", md5(password + appContext.getPackageName())));
    // uuid ties the login to this device's ID from getDeviceUid.
    nameValuePairs.add(new Pair<String, String>("uuid", getDeviceUid()));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(secureServer + G.API_LOGIN + G.PHP);
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiLogin");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      InsoliteLogin insoliteLogin = null;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

          // Null when the reply is not OK or carries no user object.
          insoliteLogin = getUserLoginFromJson(body);
        }
      }

      @Override
      public void onCompletion(boolean completed, String body) {
        // me is replaced and saved before the listener and the broadcast run, so receivers already
        // see the new user; the unread count is refreshed last.
        if (completed && insoliteLogin != null) {


          me = insoliteLogin;
          saveMeToInternalStorage();
          // The email goes to separate preferences, which logout does not clear, so
          // getUserEmailFromSharedPreferences still returns it afterwards.
          saveUserEmailToSharedPreferences(insoliteLogin.getEmail());

          if (listener != null) {
            listener.onCompletion(true, insoliteLogin);
          }
          final Intent intentUpdateMainUI = new Intent(G.BROADCAST_LOGIN_LOGOUT);
          intentUpdateMainUI.setPackage(appContext.getPackageName());
          appContext.sendBroadcast(intentUpdateMainUI);
          // Refreshes unread for the new user without a listener; the count arrives through the
          // unread broadcast.
          apiCountUnread(null);

        } else {
          // A reply without a user (a non-OK status or a missing user object) gives (true, null);
          // a failed request gives (false, null).
          if (completed && listener != null) {
            listener.onCompletion(true, null);
          } else if (listener != null) {
            listener.onCompletion(false, null);
          }
        }
      }
    });

    remoteExecutor.execute();
  }

  /**
   * Starts the Facebook read-permission login from the fragment after installing a one-shot token
   * tracker. When the login sets a token, the tracker fetches the Graph me object and passes it to
   * apiFaceBookLogin with an empty listener, so the outcome reaches the UI only through the login
   * broadcast.
   */
  public void faceBookLogin(Fragment fragment) {
    new AccessTokenTracker() {
      @Override
      protected void onCurrentAccessTokenChanged(
        AccessToken oldAccessToken,
        final AccessToken currentAccessToken) {
        if (currentAccessToken != null) {
          GraphRequest request = GraphRequest.newMeRequest(
            currentAccessToken,
            new GraphRequest.GraphJSONObjectCallback() {
              @Override
              public void onCompleted(
                JSONObject object,
                GraphResponse response) {

                if (response != null) {

                  response.getError();

                }

                // A null object ends the flow without contacting the backend.
                if (object != null) {
                  apiFaceBookLogin(object, currentAccessToken, new ApiOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean status, Object result) {

                    }
                  });
                }
              }
            }
          );

          request.executeAsync();

        }
        stopTracking();
      }
    }.startTracking();

    // The tracker is started first, so the token change caused by this login is not missed.
    LoginManager.getInstance().logInWithReadPermissions(
      fragment,
      Arrays.asList("public_profile", "email"));
  }

  /**
   * Maps the Graph user fields onto the backend login form and signs in on the same endpoint as
   * apiLogin. Nothing is sent when either argument is null.
   */
  private void apiFaceBookLogin(JSONObject fbUser, AccessToken token, final ApiOnCompletionListener listener) {
    if (fbUser != null && token != null) {

      // optString with an empty default turns each missing Graph field into an empty form value.
      String id_fb = fbUser.optString("id", "");
      String full_name = fbUser.optString("name", "");
      String email = fbUser.optString("email", "");
      String link_fb = fbUser.optString("link", "");
      // Gender becomes M, F, or empty for any other or missing value.
      String gender = "male".equals(fbUser.optString("gender", "")) ? "M" : (
        "female".equals(fbUser.optString("gender", "")) ? "F" : ""
      );
      String birthday = fbUser.optString("birthday", "");

      if (birthday.length() > 0) {
        // month/day/year becomes year-month-day
        String[] split = birthday.split("/");
        // A value that does not split into exactly three parts, such as a year alone, is sent as
        // an empty birth.
        if (split.length == 3) {
          birthday = split[2] + "-" + split[0] + "-" + split[1];
        } else {
          birthday = "";
        }
      }


      List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

      nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
      nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
      nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
      nameValuePairs.add(new Pair<String, String>("uuid", getDeviceUid()));

      nameValuePairs.add(new Pair<String, String>("id_fb", id_fb));
      nameValuePairs.add(new Pair<String, String>("full_name", full_name));
      nameValuePairs.add(new Pair<String, String>("gender", gender));
      // username_fb is always sent empty.
      nameValuePairs.add(new Pair<String, String>("username_fb", ""));
      nameValuePairs.add(new Pair<String, String>("email_fb", email));
      nameValuePairs.add(new Pair<String, String>("link_fb", link_fb));
      nameValuePairs.add(new Pair<String, String>("birth", birthday));

      RemoteExecutor remoteExecutor = new RemoteExecutor();
      remoteExecutor.setUrl(secureServer + G.API_LOGIN + G.PHP);
      remoteExecutor.setNameValuePairs(nameValuePairs);
      remoteExecutor.setMethod("POST");
      remoteExecutor.setName("apiFaceBookLogin");
      remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

        InsoliteLogin insoliteLogin = null;

        @Override
        public void onAsyncCompletion(boolean completed, String body) {

          if (completed) {

            // Same parser as the email login, so both replies share one format.
            insoliteLogin = getUserLoginFromJson(body);
          }
        }

        @Override
        public void onCompletion(boolean completed, String body) {
          // Same outcome handling as apiLogin, except that the email is not copied to preferences.
          if (completed && insoliteLogin != null) {


            me = insoliteLogin;
            saveMeToInternalStorage();

            if (listener != null) {
              listener.onCompletion(true, insoliteLogin);
            }
            final Intent intentUpdateMainUI = new Intent(G.BROADCAST_LOGIN_LOGOUT);
            intentUpdateMainUI.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intentUpdateMainUI);
            apiCountUnread(null);

          } else {
            if (completed && listener != null) {
              listener.onCompletion(true, null);
            } else if (listener != null) {
              listener.onCompletion(false, null);
            }
          }
        }
      });

      remoteExecutor.execute();
    }
  }

    /**
     * Signs in a Google account on the login endpoint. A null ID returns without calling the
     * listener. The request carries gender and birth as empty strings.
     */
    public void apiGooglePlusLogin(String idGooglePlus, String fullName, int gender, String email, String link, String birth, final ApiOnCompletionListener listener) {
        if (idGooglePlus == null) return;

        if (idGooglePlus == null) idGooglePlus = "";
        if (fullName == null) fullName = "";
        if (email == null) email = "";
        if (link == null) link = "";
        if (birth != null && birth.length() > 0) {
            int length = birth.split("-").length;
        }

        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("uuid", getDeviceUid()));
        args.add(new Pair<>("id_gp", idGooglePlus));
        args.add(new Pair<>("full_name", fullName));
        args.add(new Pair<>("gender", ""));
        args.add(new Pair<>("email_gp", email));
        args.add(new Pair<>("link_gp", link));
        args.add(new Pair<>("birth", ""));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + G.API_LOGIN + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiGooglePlusLogin");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteLogin insoliteLogin = null;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                // Parsing runs only after a successful download; onCompletion then reads
                // insoliteLogin.
                if (downloadSuccess) insoliteLogin = getUserLoginFromJson(json);
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                // Three outcomes: a user gives (true, user) plus the login broadcast and an unread
                // refresh; an answer without a user gives (true, null); a failed request gives
                // (false, null).
                if (downloadSuccess && insoliteLogin != null) {
                    me = insoliteLogin;
                    saveMeToInternalStorage();
                    if (listener != null) listener.onCompletion(true, insoliteLogin);
                    Intent intent = new Intent(G.BROADCAST_LOGIN_LOGOUT);
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                    apiCountUnread(null);
                } else if (downloadSuccess) {
                    if (listener != null) {
                        listener.onCompletion(true, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });
        executor.execute();
    }

    /**
     * Parses a login reply. Status OK with a user object gives an InsoliteLogin built from user
     * together with the follow and likes arrays. Status OK without user, another status, bad JSON
     * or null input give null. A reactivated value of 1 flags the login.
     */
    public static InsoliteLogin getUserLoginFromJson(String json) {
        if (json != null) {
            try {
                JSONObject root = new JSONObject(json);
                // A missing status ends parsing with null before any other field is read.
                if (root.isNull("status")) return null;
                String status = root.optString("status");
                if (status.equals("OK")) {
                    InsoliteLogin insoliteLogin = null;
                    if (!root.isNull("user")) {
                        // optJSONArray yields null for a missing or non-array follow or likes
                        // value, and that null is passed on.
                        JSONArray followArray = root.optJSONArray("follow");
                        JSONArray likesArray = root.optJSONArray("likes");
                        insoliteLogin = InsoliteLogin.fromJSONObject((JSONObject) root.opt("user"), followArray, likesArray);
                    }
                    // optInt with default 0 means only an explicit value of 1 sets the flag.
                    if (root.optInt("reactivated", 0) == 1) {
                        if (insoliteLogin != null) {
                            insoliteLogin.setReactivated(true);
                        }
                    }
                    return insoliteLogin;
                } else return null;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Linear scan of the liked IDs; the comparison unboxes each Integer, so it compares values,
     * not objects. False when signed out or the list is missing.
     */
    public boolean isImageLiked(int idImage) {
        if (me == null || me.getImagesLiked() == null) return false;
        for (int i = 0; i < me.getImagesLiked().size(); i++) {
            if (idImage == me.getImagesLiked().get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the ID once and saves me; does nothing when signed out or already liked. The disliked
     * list is left alone here; apiAddLike clears the opposite list after the server confirms.
     */
    public void addImageLiked(int idImage) {
        if (me == null || isImageLiked(idImage)) return;
        // Creates the list on first use for a user who has none yet.
        if (me.getImagesLiked() == null) me.setImagesLiked(new ArrayList<Integer>());
        me.getImagesLiked().add(idImage);
        saveMeToInternalStorage();
    }

    /**
     * Same scan as isImageLiked, over the disliked IDs.
     */
    public boolean isImageDisliked(int idImage) {
        if (me == null || me.getImagesDisliked() == null) return false;
        for (int i = 0; i < me.getImagesDisliked().size(); i++) {
            if (idImage == me.getImagesDisliked().get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of addImageLiked for dislikes.
     */
    public void addImageDisliked(int idImage) {
        if (me == null || isImageDisliked(idImage)) return;
        if (me.getImagesDisliked() == null) me.setImagesDisliked(new ArrayList<Integer>());
        me.getImagesDisliked().add(idImage);
        saveMeToInternalStorage();
    }

    /**
     * Re-checks the saved user with id_user and token_api. OK replaces me with the fresh copy; an
     * ERR with code 999 signs the user out locally; any other reply or a failed request keeps me.
     * The login broadcast is sent in every case.
     */
    public void apiRelogin() {
        if (me == null) return;

        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_user", "" + me.getIdUser()));
        args.add(new Pair<>("token_api", me.getTokenApi()));
        args.add(new Pair<>("uuid", getDeviceUid()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + G.API_RELOGIN + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiRelogin");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteLogin insoliteLogin = null;
            Integer code = null;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && json != null) {
                    try {
                        JSONObject root = new JSONObject(json);
                        // No status: nothing is set, so onCompletion keeps the current user.
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("ERR")) {
                            if (!root.isNull("code")) {
                                // An ERR without code leaves code null, which keeps the user.
                                code = root.optInt("code");
                            }
                        } else if (status.equals("OK")) {
                            // The same reply is parsed a second time through getUserLoginFromJson
                            // to build the user.
                            insoliteLogin = getUserLoginFromJson(json);
                        }
                    } catch (JSONException e) {
                        /*NOP*/
                    }
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && insoliteLogin != null) {
                    me = insoliteLogin;
                    saveMeToInternalStorage();
                    apiCountUnread(null);
                } else if (downloadSuccess && code != null && code == 999) {
                    // Only this exact code clears the saved user; other error codes leave it in
                    // place.
                    me = null;
                    deleteUserFromInternalStorage();
                }
                Intent intent = new Intent(G.BROADCAST_LOGIN_LOGOUT);
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
            }
        });
        executor.execute();
    }

    /**
     * Signs out of whichever social SDK the user came from, clears the local user, unread count
     * and saved file, tells the server, and broadcasts both the login and the unread change. Does
     * nothing when already signed out.
     */
    public void logout() {
        if (me == null) return;

        // getIdFb and getIdGp must return non-null strings, empty when unused, because length() is
        // called on them directly.
        if (me.getIdFb().length() > 0) {
            LoginManager.getInstance().logOut();
        } else if (me.getIdGp().length() > 0) {
            // Google sign-out needs a client built with sign-in options; its completion is not
            // awaited.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(appContext, gso);
            googleSignInClient.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
        }

        // State is cleared before the broadcasts, so receivers see the signed-out state.
        me = null;
        unread = 0;
        // Removing the file keeps load() from restoring this user on the next launch.
        deleteUserFromInternalStorage();
        // apiLogout runs after me is null and sends only the device ID.
        apiLogout();
        Intent intent = new Intent(G.BROADCAST_LOGIN_LOGOUT);
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
        // A second broadcast reports that unread dropped to 0.
        Intent intentUnreadChanged = new Intent(G.BROADCAST_COUNT_UNREAD_CHANGED);
        intentUnreadChanged.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intentUnreadChanged);
    }

    /**
     * Fire-and-forget request; both callbacks are empty, so its outcome is not checked.
     */
    private void apiLogout() {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("uuid", getDeviceUid()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + G.API_LOGOUT + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiLogout");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
            }
        });
        executor.execute();
    }

    /**
     * Deletes the account on the server and, on status OK, runs logout() before reporting (true,
     * null). Signed out, it returns without calling the listener. Any other reply or failure gives
     * (false, null).
     */
    public void apiDeleteAccount(final ApiOnCompletionListener listener) {
        if (me == null) return;
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_user", "" + me.getIdUser()));
        args.add(new Pair<>("token_api", me.getTokenApi()));
        args.add(new Pair<>("uuid", getDeviceUid()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + G.API_DELETE_ACCOUNT + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiDeleteAccount");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // A Boolean object unboxed in onCompletion; it starts false, so it is never null
            // there.
            Boolean deleted = false;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && json != null) {
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("OK")) {
                            deleted = true;
                        }
                    } catch (JSONException e) {
                        /*NOP*/
                    }
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && deleted) {
                    // logout() also calls apiLogout and sends the login and unread broadcasts
                    // before the listener hears of success.
                    logout();
                    if (listener != null) listener.onCompletion(true, null);
                } else {
                    if (listener != null) listener.onCompletion(false, null);
                }
            }
        });
        executor.execute();
    }

    /**
     * Posts a comment. An ERR with a non-zero code gives (false, code); a non-zero id_comment
     * gives (true, id); anything else, including OK without id or ERR without code, gives (false,
     * null). For example a reply of ERR with code 3 reports (false, 3).
     */
    public void apiAddComment(int idUser, int idImage, String text, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_image", "" + idImage));
        args.add(new Pair<>("text", text));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + G.API_ADD_COMMENT + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiAddComment");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // Both stay 0 unless the reply carries them, and 0 means absent in the tests below.
            int id_comment = 0, errorCode = 0;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess) {
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("OK")) {
                            // optInt gives 0 for a missing id_comment, which onCompletion treats
                            // as no ID.
                            this.id_comment = root.optInt("id_comment");
                        } else if (status.equals("ERR")) {
                            this.errorCode = root.optInt("code");
                        }
                    } catch (JSONException e) {
                        /*NOP*/
                    }
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                // The error test comes first, so an ERR with a code wins over any id.
                if (downloadSuccess && this.errorCode != 0) {
                    if (listener != null) {
                        listener.onCompletion(false, this.errorCode);
                    }
                } else if (downloadSuccess && id_comment != 0) {
                    if (listener != null) listener.onCompletion(true, id_comment);
                } else {
                    if (listener != null) listener.onCompletion(false, null);
                }
            }
        });
        executor.execute();
    }

    /**
     * Deletes a comment; an OK reply gives (true, Boolean true), anything else (false, null).
     */
    public void apiDeleteComment(int idComment, int idUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_comment", "" + idComment));
        args.add(new Pair<>("id_user", "" + idUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + G.API_DELETE_COMMENT + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiDeleteComment");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean deleted = false;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess) {
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("OK")) {
                            deleted = true;
                        }
                    } catch (JSONException e) {
                        /*NOP*/
                    }
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && deleted) {
                    if (listener != null) listener.onCompletion(true, deleted);
                } else if (listener != null) {
                    listener.onCompletion(false, null);
                }
            }
        });
        executor.execute();
    }

    /**
     * Reports a comment. Any answered request without a non-zero ERR code gives (true, reported),
     * where reported is false unless status was OK. For example ERR without code, or unparsable
     * text, gives (true, false); ERR with code 4 gives (false, 4); a failed request gives (false,
     * null).
     */
    public void apiReportComment(int idComment, int idUser, int idImage, int idReportedUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_comment", "" + idComment));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_image", "" + idImage));
        args.add(new Pair<>("id_reported_user", "" + idReportedUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + G.API_REPORT_COMMENT + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiReportComment");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean reported = false;
            int errorCode = 0;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess) {
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("OK")) {
                            reported = true;
                        } else if (status.equals("ERR")) {
                            this.errorCode = root.optInt("code");
                        }
                    } catch (JSONException e) {
                        /*NOP*/
                    }
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && this.errorCode != 0) {
                    if (listener != null) {
                        listener.onCompletion(false, this.errorCode);
                    }
                } else if (downloadSuccess) {
                    if (listener != null) {
                        listener.onCompletion(true, reported);
                    }
                } else if (listener != null) {
                    listener.onCompletion(false, null);
                }
            }
        });
        executor.execute();
    }

    /**
     * Same outcome rules as apiReportComment, for reporting a user.
     */
    public void apiReportUser(int idUser, int idReportedUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_reported_user", "" + idReportedUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + G.API_REPORT_USER + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiReportUser");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean reported = false;
            int errorCode = 0;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess) {
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("OK")) {
                            reported = true;
                        } else if (status.equals("ERR")) {
                            this.errorCode = root.optInt("code");
                        }
                    } catch (JSONException e) {
                        /*NOP*/
                    }
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && this.errorCode != 0) {
                    if (listener != null) {
                        listener.onCompletion(false, this.errorCode);
                    }
                } else if (downloadSuccess) {
                    if (listener != null) {
                        listener.onCompletion(true, reported);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });
        executor.execute();
    }

    /**
     * Same outcome rules as apiReportComment, for reporting an image.
     */
    public void apiReportImage(int idUser, int idImage, int idReportedUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_image", "" + idImage));
        args.add(new Pair<>("id_reported_user", "" + idReportedUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + G.API_REPORT_IMAGE + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiReportImage");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean reported = false;
            int errorCode = 0;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess) {
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("OK")) {
                            reported = true;
                        } else if (status.equals("ERR")) {
                            this.errorCode = root.optInt("code");
                        }
                    } catch (JSONException e) {
                        /*NOP*/
                    }
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && this.errorCode != 0) {
                    if (listener != null) {
                        listener.onCompletion(false, this.errorCode);
                    }
                } else if (downloadSuccess) {
                    if (listener != null) {
                        listener.onCompletion(true, reported);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });
        executor.execute();
    }

    /**
     * Fetches another user's profile; the parsed user goes to the listener and the reply is cached
     * as infoUser_ with the ID, which getInsoliteUserFromCache reads back.
     */
    public void apiInfoUser(final int idUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", G.SYS_OS));
        args.add(new Pair<>("id_user", "" + idUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + G.API_INFO_USER + G.PHP);
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiInfoUser");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteUser user = null;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                // The assignment inside the test keeps the parsed user for onCompletion and caches
                // only when parsing worked.
                if (downloadSuccess && (user = getUserInfoFromJson(json)) != null) {
                    saveToCache(json, "infoUser_" + idUser);
                }
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && user != null) {
                    if (listener != null) listener.onCompletion(true, user);
                } else {
                    if (listener != null) listener.onCompletion(false, null);
                }
            }
        });

        executor.execute();
    }

    /**
     * Fetches the details of one image and caches a parsed reply as infoImage_ with the ID.
     */
    public void apiInfoImage(final int idImage, final ApiOnCompletionListener listener) {
        List<android.util.Pair<String, String>> pairs = new ArrayList<android.util.Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_image", "" + idImage));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_INFO_IMAGE + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiInfoImage");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteImage img = null;
            
            @Override
            public void onAsyncCompletion(boolean status, String resultString) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(resultString);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                // getJSONObject throws when image is missing or not an object; the
                                // catch leaves img null, so the listener gets (false, null).
                                img = InsoliteImage.fromJSONObject(json.getJSONObject("image"));
                                
                                if (img != null) {
                                    saveToCache(resultString, "infoImage_" + idImage);
                                }
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success && (img != null)) {
                    if (listener != null) listener.onCompletion(true, img);
                } else {
                    if (listener != null) listener.onCompletion(false, null);
                }
            }
        });

        re.execute();
    }

    /**
     * Repeats the parsing of apiInfoImage on the cached reply; null for no file, bad JSON, a
     * non-OK status or no image.
     */
    public InsoliteImage getInsoliteImageFromCache(int idImage) {
        String resultString = loadFromCache("infoImage_" + idImage);

        if (resultString != null) {
            try {
                JSONObject json = new JSONObject(resultString);
                if (!json.isNull("status")) {
                    if (json.optString("status").equals("OK")) {
                        return InsoliteImage.fromJSONObject(json.getJSONObject("image"));
                    }
                }
            } catch (final JSONException e) {}
        }

        return null;
    }

    /**
     * Creates an account on secureServer with the hashed password and the app language. Success
     * signs the user in, saves the email and broadcasts; an answer without a user gives (false,
     * code), with code 0 when none was sent; a failed request gives (false, null).
     */
    public void apiSignup(String email, String pass, String fullName, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("uuid", getDeviceUid()));
        pairs.add(new Pair<String, String>("email", email));
        pairs.add(new Pair<String, String>("password", md5(pass + appContext.getPackageName())));
        pairs.add(new Pair<String, String>("full_name", fullName));
        // language is the app's current_language string resource.
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(secureServer + G.API_SIGNUP + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiSignup");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // This field shadows Model.me inside the callback, which is why the success branch
            // assigns Model.this.me.
            InsoliteLogin me = null;
            int errorCode = 0;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                me = getUserLoginFromJson(result);
                            } else {
                                if (json.optString("status").equals("ERR")) {
                                    errorCode = json.optInt("code");
                                }
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success) {
                    if (me != null) { // all ok
                        Model.this.me = me;
                        saveMeToInternalStorage();
                        // The same email preference that apiLogin writes.
                        saveUserEmailToSharedPreferences(me.getEmail());
                        if (listener != null) {
                            listener.onCompletion(true, me);
                        }

                        Intent i = new Intent(G.BROADCAST_LOGIN_LOGOUT);
                        i.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(i);
                    
                    } else {
                        if (listener != null) {
                            listener.onCompletion(false, errorCode);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }

    /**
     * Asks the server to reset the password of an email address. An ERR with a non-zero code gives
     * (false, code); any other answered request gives (true, ok), where ok is false unless status
     * was OK; a failed request gives (false, null).
     */
    public void apiResetPassword(String email, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("email", email));
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_RESET_PASSWORD + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiResetPassword");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean ok = false;
            int errorCode = 0;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                ok = true;
                            } else {
                                if (json.optString("status").equals("ERR")) {
                                    errorCode = json.optInt("code");
                                }
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success) {
                    if (errorCode != 0) {
                        if (listener != null) {
                            listener.onCompletion(false, errorCode);
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(true, ok);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }
    
    /**
     * Changes the password; the old and the new one are hashed the same way as in apiLogin.
     * Outcome rules match apiResetPassword, and me is left unchanged.
     */
    public void apiChangePassword(String oldPass, String newPass, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }
        
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("password", md5(oldPass + appContext.getPackageName())));
        pairs.add(new Pair<String, String>("new_pass", md5(newPass + appContext.getPackageName())));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(secureServer + G.API_CHANGE_PASSWORD + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiChangePassword");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean ok = false;
            int errorCode = 0;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                ok = true;
                            } else {
                                if (json.optString("status").equals("ERR")) {
                                    errorCode = json.optInt("code");
                                }
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success) {
                    if (errorCode != 0) {
                        if (listener != null) {
                            listener.onCompletion(false, errorCode);
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(true, ok);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }

    /**
     * Changes the email. On success the address from the reply, not the argument, is stored in me
     * and in preferences, and me is marked unvalidated until apiValidateEmail succeeds.
     */
    public void apiChangeEmail(String email, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("email", email));
        pairs.add(new Pair<String, String>("token_api", me.getTokenApi()));
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(secureServer + G.API_CHANGE_EMAIL + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiChangeEmail");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean ok = false;
            String newEmail = "";
            int errorCode = 0;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                ok = true;
                                // optString gives an empty string when email is missing, and that
                                // empty string is what gets stored.
                                newEmail = json.optString("email");
                            } else {
                                if (json.optString("status").equals("ERR")) {
                                    errorCode = json.optInt("code");
                                }
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success) {
                    // A reply without status OK (unparsable, or another status) changes nothing.
                    if (errorCode != 0 || !ok) {
                        if (listener != null) {
                            listener.onCompletion(false, errorCode);
                        }
                    } else {
                        me.setEmail(newEmail);
                        me.setValidated(false);
                        
                        saveMeToInternalStorage();
                        saveUserEmailToSharedPreferences(newEmail);
                        
                        if (listener != null) {
                            listener.onCompletion(true, ok);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }
    
    /**
     * Sends the email validation code; on status OK me is marked validated and saved.
     */
    public void apiValidateEmail(String code, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("code", code));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_VALIDATE_EMAIL + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiValidateEmail");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean ok = false;
            int errorCode = 0;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                ok = true;
                            } else {
                                if (json.optString("status").equals("ERR")) {
                                    errorCode = json.optInt("code");
                                }
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success) {
                    // A reply without status OK (unparsable, or another status) changes nothing.
                    if (errorCode != 0 || !ok) {
                        if (listener != null) {
                            listener.onCompletion(false, errorCode);
                        }
                    } else {
                        me.setValidated(true);
                        saveMeToInternalStorage();
                        
                        if (listener != null) {
                            listener.onCompletion(true, ok);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }

    /**
     * Requests a new validation code in the app language; outcome rules match apiResetPassword.
     */
    public void apiRequestCodeEmail(final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_REQUEST_CODE_EMAIL + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiRequestCodeEmail");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean ok = false;
            int errorCode = 0;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                ok = true;
                            } else {
                                if (json.optString("status").equals("ERR")) {
                                    errorCode = json.optInt("code");
                                }
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success) {
                    if (errorCode != 0) {
                        if (listener != null) {
                            listener.onCompletion(false, errorCode);
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(true, ok);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }
    
    /**
     * Follows a user on the server only; the local follow list in me is changed by addFollow and
     * removeFollowed, not here. (true, true) on status OK, otherwise (false, null).
     */
    public void apiFollow(int idFollow, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser())); // me
        pairs.add(new Pair<String, String>("id_follow", "" + idFollow)); // person I wanna follow

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_FOLLOW + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiFollow");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean ok = false;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                ok = true;
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success && ok) {
                    if (listener != null) {
                        listener.onCompletion(true, ok);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }
    
    /**
     * Server-side unfollow with the same outcome rules as apiFollow.
     */
    public void apiUnfollow(int idFollow, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser())); // me
        pairs.add(new Pair<String, String>("id_follow", "" + idFollow)); // person I wanna unfollow

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_UNFOLLOW + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiUnfollow");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean ok = false;

            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status")) {
                            if (json.optString("status").equals("OK")) {
                                ok = true;
                            }
                        }
                    } catch (final JSONException e) {}
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success && ok) {
                    if (listener != null) {
                        listener.onCompletion(true, ok);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }

    /**
     * Lists the users a given user follows; a parsed reply is cached as listFolloweds_ plus the
     * ID, the exact name getFollowedFromCache reads.
     */
    public void apiListFollowed(final int idUser,final ListUsersOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + idUser)); // the target user

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_LIST_FOLLOWED + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiListFollowed");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            ArrayList<InsoliteUser> resultList = null;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    resultList = getFollowedFromJson(result);
                    
                    if (resultList != null) {
                        saveToCache(result, "listFolloweds_" + idUser);
                    }
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success && (resultList != null)) {
                    if (listener != null) {
                        listener.onCompletion(true, resultList);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }

    /**
     * Lists a user's followers, cached as listFollowers_ plus the ID for getFollowersFromCache.
     */
    public void apiListFollowers(final int idUser,final ListUsersOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
        pairs.add(new Pair<String, String>("id_user", "" + idUser)); // the target user

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + G.API_LIST_FOLLOWERS + G.PHP);
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiListFollowers");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            ArrayList<InsoliteUser> resultList = null;
            
            @Override
            public void onAsyncCompletion(boolean status, String result) {
                if (status) {
                    // followers come in the same format as followed users
                    resultList = getFollowedFromJson(result);
                    
                    if (resultList != null) {
                        saveToCache(result, "listFollowers_" + idUser);
                    }
                }
            }

            @Override
            public void onCompletion(boolean success, String result) {
                if (success && (resultList != null)) {
                    if (listener != null) {
                        listener.onCompletion(true, resultList);
                    }
                } else {
                    if (listener != null) {
                        listener.onCompletion(false, null);
                    }
                }
            }
        });

        re.execute();
    }


	/*
	 * 
	 * FOLLOWED / FOLLOWERS
	 * 
	 */

	public ArrayList<InsoliteUser> getFollowedFromJson(String json){
		// Shared parser for the followed, followers, listMaxImages, listMaxFollowers and
		// listLastConnected replies: null for bad JSON, a non-OK status or no users array, and
		// users that fail to parse are skipped.
		try {

			JSONObject js = new JSONObject(json);

			if (!js.isNull("status") && js.optString("status").equals("OK") && !js.isNull("users")) {
				JSONArray usersArray = js.optJSONArray("users");
				if(usersArray==null)
					return null;

				ArrayList<InsoliteUser> users = new ArrayList<InsoliteUser>();

				for (int i=0; i<usersArray.length(); i++) {
					InsoliteUser user = InsoliteUser.fromJSONObject(usersArray.optJSONObject(i));
					if(user!=null)
						users.add(user);
				}

				return users;
			}
		} catch (JSONException e) {}
		return null;
	}

	/**
	 * Parses the cached followed list; null when it was never fetched or does not parse.
	 */
	public ArrayList<InsoliteUser> getFollowedFromCache(int iduser){

		String json = loadFromCache("listFolloweds_"+iduser);

		if(json!=null)
			return getFollowedFromJson(json);

		return null;
	}

	/**
	 * Followers are read with the followed parser.
	 */
	public ArrayList<InsoliteUser> getFollowersFromCache(int iduser){

		String json = loadFromCache("listFollowers_"+iduser);

		if(json!=null)
			return getFollowedFromJson(json);

		return null;
	}

	/**
	 * Sends a like (value 1) or a dislike (value -1). After status OK the image is removed from
	 * the opposite local list and me is saved; this method does not add the image to the matching
	 * list. Any other value skips the cleanup.
	 */
	public void apiAddLike(final int idImage, final int value, final ApiOnCompletionListener listener){

		if(me==null){
			if(listener!=null)
				listener.onCompletion(false, null);
			return;
		}

		final List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String,String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
		nameValuePairs.add(new Pair<String, String>("id_user", ""+me.getIdUser()));
		nameValuePairs.add(new Pair<String, String>("id_image", ""+idImage));
		nameValuePairs.add(new Pair<String, String>("value", ""+value));

		final RemoteExecutor re = new RemoteExecutor();

		re.setUrl(apiServer+G.API_ADD_LIKE+G.PHP);
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiAddLike");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

			boolean confirm = false;

			@Override
			public void onAsyncCompletion(boolean success, String result) {

				if(success){
					try {

						JSONObject js = new JSONObject(result);
						// Only status OK confirms; an answered request with any other status
						// reports (false, null).
						if(!js.isNull("status") && js.optString("status").equals("OK")){
							confirm = true;
						}

					} catch (JSONException e) {}
				}
			}

			@Override
			public void onCompletion(boolean success, String result) {

				if(success && confirm){

					// CLEAN LIKE AND DISLIKE (me is null if the user logged out meanwhile)
					if(value==1 && me!=null){
						if(me.getImagesDisliked() != null){

							// Walks from the end so removing index i cannot shift an unvisited
							// element into i; get(i)==idImage unboxes and compares values, so each
							// copy of the ID is removed.
							for(int i = me.getImagesDisliked().size()-1; i>=0; i--){
								if(me.getImagesDisliked().get(i)==idImage)
									me.getImagesDisliked().remove(i);
							}	
						}
					}
					if(value==-1 && me!=null){
						if(me.getImagesLiked() != null){

							for(int i = me.getImagesLiked().size()-1; i>=0; i--){
								if(me.getImagesLiked().get(i)==idImage)
									me.getImagesLiked().remove(i);
							}	
						}
					}

					// Saved even when neither list changed.
					saveMeToInternalStorage();
					if(listener!=null)
						listener.onCompletion(true, confirm);

				}else{

					if(listener!=null)
						listener.onCompletion(false, null);
				}
			}
		});
		re.execute();
	}

  //=================================================================

	public void uploadFile(final Bitmap bitmap, final ApiOnCompletionListener listener){

		// Uploads a bitmap as the user's profile image in a hand-built multipart POST on a
		// background thread. Signed out or without a bitmap, it reports (false, null) at once.
		if(me == null || bitmap == null){

			if(listener!=null)
				listener.onCompletion(false, null);
			return;
		}

		// ok and resultObject are written in doInBackground and read in onPostExecute, which
		// AsyncTask runs on the main thread after the background work.
		AsyncTask<Void,Void,String> asy = new AsyncTask<Void, Void, String>() {

			boolean ok = false;
			Object resultObject = null;

			@Override
			protected void onPreExecute() {}

			@Override
			protected String doInBackground(Void... params) {

				String attachmentName = "image";
				String attachmentFileName = "file"+".jpg";
				String responseFromServer = null;

				String crlf = "\r\n";
				String twoHyphens = "--";
				// The boundary separates the parts; building it from the current time keeps it
				// from being a fixed string.
				String boundary = "===*="+System.currentTimeMillis()+"===*=";

				HttpURLConnection urlConnection = null;
				DataOutputStream request = null;

				URL urlToRequest;
				try {

					urlToRequest = new URL(apiServer+G.API_SEND_IMAGE_ON_PROFILE+G.PHP);
					urlConnection = (HttpURLConnection) urlToRequest.openConnection();

					// HttpURLConnection takes these timeouts in milliseconds.
					urlConnection.setConnectTimeout(G.API_TIMEOUT_CONNECT);
					urlConnection.setReadTimeout(G.API_TIMEOUT_READ);
					// Connection close asks the server not to keep the socket open after the
					// reply.
					urlConnection.setRequestProperty("Connection", "close");
					urlConnection.setDoInput(true);
					// setDoOutput must be set before getOutputStream, which carries the multipart
					// body.
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

					request = new DataOutputStream(urlConnection.getOutputStream());

					// Each text part is a boundary line, its headers, a blank line, the value and
					// a CRLF; writeBytes keeps only the low byte of each char, so values must be
					// single-byte text.
					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"app_identifier\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    request.writeBytes(appContext.getPackageName());
                    request.writeBytes(crlf);
                    
                    request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"sys_os\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    request.writeBytes(G.SYS_OS);
                    request.writeBytes(crlf);
                    
                    request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"app_version\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    request.writeBytes(getAppVersion());
                    request.writeBytes(crlf);
                    
                    request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"id_user\"" + crlf);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                    request.writeBytes(crlf);
                    // me is read on the background thread; if it became null meanwhile, the
                    // exception lands in the catch and the listener gets (false, null).
                    request.writeBytes(me.getIdUser()+"");
                    request.writeBytes(crlf);

					request.writeBytes(twoHyphens + boundary + crlf);
					// The file part is named image with a fixed file name, followed by the JPEG
					// bytes.
					request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" +  attachmentFileName + "\"" + crlf);
                    request.writeBytes("Content-Type: image/jpeg" + crlf);
                    request.writeBytes(crlf);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole JPEG, at quality 80, is built in memory before it is written.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte [] bytes = baos.toByteArray();

                    request.write(bytes);
					request.writeBytes(crlf);
					// The closing delimiter is the boundary with -- on both sides.
					request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

					request.flush();

					// Reading the response code finishes sending the body and waits for the
					// server.
					int serverResponseCode = urlConnection.getResponseCode();
					urlConnection.getResponseMessage();

					// Any status other than 200 leaves responseFromServer null, so ok stays false
					// and resultObject null.
					if (serverResponseCode == HttpURLConnection.HTTP_OK) {
						BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
						// The reply is decoded as UTF-8 whatever the response headers say.
						InputStreamReader isw = new InputStreamReader(in, "UTF-8");
						int read;
						char[] buff = new char[8*1024];
						long l = 0;
						StringBuffer sb = new StringBuffer();

						// l counts chars, not bytes; crossing the limit returns null with ok still
						// false, so the listener gets (false, null).
						while((read=isw.read(buff))>0){
							l += read;

							// give up on responses larger than 1 MB
							if(l > 1024*1024){
								isw.close();
								urlConnection.disconnect();
								return null;
							}

							sb.append(buff, 0, read);
						}

						isw.close();
						responseFromServer = sb.toString();
					}

					// Closed only on the path that reaches this line; on an exception the finally
					// block still disconnects.
					request.close();

					if(responseFromServer!=null){

						try {

							JSONObject js = new JSONObject(responseFromServer);

							// A non-OK status with a code passes that Integer code; OK sets ok
							// with no result object.
							if(!js.isNull("status")){

								if(js.optString("status").equals("OK")){
									ok = true;
								}else{
									if(!js.isNull("code")){
										resultObject = js.optInt("code");
									}
								}
							}

						} catch (JSONException e) {}
					}

				} catch (Exception e){
				} finally {
					// Runs on every path, including the size-limit return, where disconnect then
					// runs a second time.
					if(urlConnection!=null)
						urlConnection.disconnect();
				}

				return responseFromServer;
			}

			@Override
			protected void onPostExecute(String result) {

				// Outcomes: (true, null) after status OK, (false, code) after another status with
				// a code, (false, null) otherwise.
				if(listener!=null)
					listener.onCompletion(ok, resultObject);
			}

		};

		// AsyncTask.execute runs tasks on the shared serial executor, so this upload waits behind
		// other AsyncTasks.
		asy.execute();
	}

	//=================================================================

	public void apiDeleteImage(final int idImage, final int iduser, final ApiOnCompletionListener listener){

		// Deletes an image for the given user; (true, true) on status OK, otherwise (false, null).
		final List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String,String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
		nameValuePairs.add(new Pair<String, String>("id_image", ""+idImage));
		nameValuePairs.add(new Pair<String, String>("id_user", ""+iduser));

		final RemoteExecutor re = new RemoteExecutor();

		re.setUrl(apiServer+G.API_DELETE_IMAGE+G.PHP);
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiDeleteImage");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

			boolean deleted = false;

			@Override
			public void onAsyncCompletion(boolean success, String result) {

				if(success){

					try {

						JSONObject js = new JSONObject(result);
						if(!js.isNull("status")){
							if(js.optString("status").equals("OK")){

								deleted = true;
							}
						}
					} catch (JSONException e) {}
				}
			}

			@Override
			public void onCompletion(boolean success, String result) {

                if(success && deleted){

					if(listener!=null)
						listener.onCompletion(true, deleted);
					return;
				}

                if(listener!=null)
                    listener.onCompletion(false, null);
			}
		});

		re.execute();
	}

	/**
	 * Crops a dark border: a pixel counts as content when any of its red, green or blue values is
	 * above 20, alpha ignored. Four scans find the first and last content rows and columns. For
	 * example a 100 by 80 image with 10 black rows at top and bottom gives rows 10 to 69 and
	 * columns 0 to 99, so a 100 by 60 crop.
	 */
	public Bitmap removeFrame(Bitmap sourceBitmap){
		if(sourceBitmap==null)
			return(null);
		// widthM and heightM are the last valid column and row indexes.
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int widthM=width-1;
		int heightM=height-1;

		// -1 marks an edge not found yet.
		int iContSY=-1;
		int iContEY=-1;
		int iContSX=-1;
		int iContEX=-1;

		int px=0;

		// Asks the runtime to collect before the large allocation; it is only a hint.
		System.gc();

		try{

			// One int per pixel, so a 2000 by 1500 bitmap needs 3,000,000 ints, about 12 MB;
			// running out of memory is caught below and gives null.
			int intArray[]=new int[width*height];
			sourceBitmap.getPixels(intArray, 0, width, 0, 0, width, height);
			for(int y=0; y<height; y++){
				for(int x=0; x<width; x++){
					px=intArray[y*width+x];
					// The masks and shifts take out red, green and blue in turn from the packed
					// ARGB value.
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContSY=y;
						// Setting both counters to their limits ends both loops after the first
						// content pixel.
						x=width;
						y=height;
					}
				}
			}

			// No content row means every pixel is dark and the other scans would find nothing
			// either, so null is returned at once.
			if(iContSY==-1)
				return(null);

			// Scans rows from the bottom, each from the right, for the last content row.
			for(int y=heightM; y>=0; y--){
				for(int x=widthM; x>=0; x--){
					px=intArray[y*width+x];
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContEY=y;
						// In the backward loops, setting both counters to 0 lets the decrement
						// take them to -1, which ends both loops.
						x=0;
						y=0;
					}
				}
			}
			// Column by column from the left, for the first content column.
			for(int x=0; x<width; x++){
				for(int y=0; y<height; y++){
					px=intArray[y*width+x];
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContSX=x;
						x=width;
						y=height;
					}
				}
			}
			// Column by column from the right, for the last content column.
			for(int x=widthM; x>=0; x--){
				for(int y=heightM; y>=0; y--){
					px=intArray[y*width+x];
					if(((px&0x00ff0000)>>16)>20 || ((px&0x0000ff00)>>8)>20 || (px&0x000000ff)>20){
						iContEX=x;
						x=0;
						y=0;
					}
				}
			}


			// No border found: the original bitmap is returned, not a copy.
			if(iContSX==0 && iContEX==widthM && iContSY==0 && iContEY==heightM)
				return(sourceBitmap);

            System.gc();

			// The found edges are inclusive, hence the +1 in width and height.
			Bitmap bitmap=Bitmap.createBitmap(sourceBitmap, iContSX, iContSY, iContEX-iContSX+1, iContEY-iContSY+1);

			return(bitmap);
		}catch(java.lang.OutOfMemoryError e){
			System.gc();
		}
		return(null);
	}

	/**
	 * Returns the input untouched when both sides are already below the limits; otherwise scales
	 * by the smaller of the two ratios, keeping the aspect ratio. For example 2048 by 1536 into
	 * 1024 by 1024 gives ratios 0.5 and about 0.667, so 1024 by 768. A side equal to its limit
	 * still goes through scaling.
	 */
	public Bitmap resizeBitmap(Bitmap b, int maxx, int maxy){

		if(b==null){
			return null;
		}

		int w = b.getWidth();
		int h = b.getHeight();

		if (w < maxx && h < maxy) {
			return b;
		}

		System.gc();

		// Float division; integer division would give 0 for any side larger than its limit.
		float rapw = (float)maxx / (float)w;
		float raph = (float)maxy / (float)h;

		try {
			float r = Math.min(rapw, raph);
			// The casts truncate, so 333.9 pixels become 333; null is returned if memory runs out.
			return Bitmap.createScaledBitmap(b, (int)(w*r), (int)(h*r), true);
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		return null;
	}

	/**
	 * A null from removeFrame passes through, since resizeBitmap returns null for null; a bordered
	 * image comes out cropped and at most 1024 on each side.
	 */
	public Bitmap removeFrameAndResize(Bitmap b){

		Bitmap btmp = removeFrame(b);
		btmp = resizeBitmap(btmp, 1024, 1024);
		return btmp;
	}

	/**
	 * Returns a copy rotated by the angle in degrees; if memory runs out, the unrotated source
	 * comes back.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle){

		if(source == null){

			return null;
		}

		Matrix matrix = new Matrix();
		// postRotate turns about the origin, and createBitmap with the matrix fits the result into
		// a new bitmap, so 90 degrees swaps width and height.
		matrix.postRotate(angle);

		System.gc();
		Bitmap bitmap = source;

		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		return (bitmap==null?source:bitmap);
	}

	/**
	 * Decodes the file and turns it upright from its EXIF orientation. Null for a null path, a
	 * file that does not decode, or lack of memory.
	 */
	public Bitmap loadBitmapfromFile(String path) {

		if(path==null){

			return (null);
		} else {

			File file = new File(path);

			if(file.exists() && file.canRead()){

			}else{

			}
		}

		Bitmap bitmap = null;

		try {

			// decodeFile returns null for a missing or undecodable file, handled just below.
			bitmap = BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {

			System.gc();
			return (null);
		}

		if(bitmap==null){

			return (null);
		}

		// Only the 90, 180 and 270 degree orientations are applied; mirrored and undefined ones,
		// and files whose EXIF cannot be read, come back as decoded.
		int or = ExifInterface.ORIENTATION_NORMAL ;
		try{

			// The default ORIENTATION_UNDEFINED matches no case, so a file without the tag stays
			// as it is.
			or = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e){
		}

		switch(or){

		case ExifInterface.ORIENTATION_NORMAL:
			break ;
		case ExifInterface.ORIENTATION_ROTATE_90:
			bitmap = rotateBitmap(bitmap, 90);
			break ;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bitmap = rotateBitmap(bitmap, 180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bitmap = rotateBitmap(bitmap, 270);
			break ;
		}

		return (bitmap);
	}

	/**
	 * Applies the same EXIF rotation as loadBitmapfromFile to a bitmap already decoded from path;
	 * a null path returns it unchanged.
	 */
	public Bitmap rotateBitmapIfNeeded(Bitmap bitmap, String path){

		if(path==null){

			return (bitmap);
		}

		int or = ExifInterface.ORIENTATION_NORMAL ;
		try{

			or = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e){
		}

		switch(or){

		case ExifInterface.ORIENTATION_NORMAL:
			break ;
		case ExifInterface.ORIENTATION_ROTATE_90:
			bitmap = rotateBitmap(bitmap, 90);
			break ;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bitmap = rotateBitmap(bitmap, 180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bitmap = rotateBitmap(bitmap, 270);
			break ;
		}

		return (bitmap);
	}

	/**
	 * Returns a File for a new JPEG, trying in turn the app's external cache, where the file is
	 * created, then the public Pictures, DCIM and external storage root folders, where only the
	 * File object is built. Null when all four fail.
	 */
	public File createTempImageFile(){

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Timestamp plus a random number keeps names apart in the shared public folders.
		String imageFileName = "JPEG_" + timeStamp + "_" + new Random().nextInt(Integer.MAX_VALUE) + ".jpg";
		File image = null;

		try {
			// getExternalCacheDir returns null when external storage is unavailable, and
			// File.createTempFile then uses the default temporary directory.
			File storageDir = appContext.getExternalCacheDir();
			// createTempFile adds its own random part between prefix and suffix and creates the
			// empty file.
			image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
		} catch (IOException ex) {}

		if(image==null){

			try {
				// A missing folder is created; failing to create it throws and moves on to the
				// next choice.
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				if (!storageDir.exists()) {
					if (!storageDir.mkdirs())
						throw new IOException("unable to mkdir DIRECTORY_PICTURES");
				}
				// Here the file is only named, not created.
				image = new File(storageDir, imageFileName);
			} catch (IOException ex) {}
		}

		if(image==null){

			try {
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				if (!storageDir.exists()) {
					if (!storageDir.mkdirs())
						throw new IOException("unable to mkdir DIRECTORY_DCIM");
				}
				image = new File(storageDir, imageFileName);
			} catch (IOException ex) {}
		}

		if(image==null){

			try {
				File storageDir = Environment.getExternalStorageDirectory();
				if (!storageDir.exists()) {
					if (!storageDir.mkdirs())
						throw new IOException("unable to mkdir ExternalStorageDirectory");
				}
				image = new File(storageDir, imageFileName);
			} catch (IOException ex) {}
		}

		return image;
	}


	/*
	 * 
	 * PROFILE USER INFO
	 * 
	 */

	public static InsoliteUser getUserInfoFromJson(String json){

		// Static parser for a profile reply: the user object of an OK reply, or null for null
		// input, bad JSON, another status or no user.
		try {

			if(json!=null){

				JSONObject js = new JSONObject(json);

				if (!js.isNull("status") && js.optString("status").equals("OK") && !js.isNull("user")) {

					return InsoliteUser.fromJSONObject(js.optJSONObject("user"));
				}
			}

		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Cached profile saved by apiInfoUser, or null.
	 */
	public InsoliteUser getInsoliteUserFromCache(int iduser){

		String json = loadFromCache("infoUser_"+iduser);

		if(json!=null)
			return getUserInfoFromJson(json);

		return null;
	}

	/**
	 * Reads a whole text file with the platform default charset. Returns null when the file does
	 * not exist or reading fails, and an empty string for an empty file.
	 */
	public String loadFromFile(String path){
		FileReader fr = null;
		String s =  null;
		try {

			File f = new File(path);
			// A missing file skips reading and leaves s null.
			if(f.exists()){

				fr =new FileReader(f);
				char[] buff = new char[1024];
				int read;
				s = "";

				StringBuilder sb = new StringBuilder();
				while((read=fr.read(buff))>0){
					sb.append(buff, 0, read);
				}
				s = sb.toString();
			}
		}catch(Exception e){s = null;}
		finally{
			if(fr!=null){
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}
		return(s);
	}

  //==========================================================================

	public void apiUpdateUser(final String key, final String value, final ApiOnCompletionListener listener){

		// Updates one profile field named by key on secureServer. On status OK me is saved as it
		// stands, since this method writes neither key nor value into me, and the listener gets
		// (true, true); an ERR with a code gives (false, code); otherwise (false, null).
		if(me == null){

			if(listener!=null)
				listener.onCompletion(false, null);
			return;
		}

		final List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String,String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS));
		nameValuePairs.add(new Pair<String, String>("id_user", ""+me.getIdUser()));
		// The token from the saved login travels with this change.
		nameValuePairs.add(new Pair<String, String>("token_api", me.getTokenApi()));

		nameValuePairs.add(new Pair<String, String>("key", key));
		nameValuePairs.add(new Pair<String, String>("value", value));

		final RemoteExecutor re = new RemoteExecutor();
		re.setUrl(secureServer+G.API_UPDATE_USER+G.PHP);
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdateUser");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

			boolean updated = false;
			int errorCode = 0;

			@Override
			public void onAsyncCompletion(boolean success, String result) {

				if(success){
					try {

						JSONObject js = new JSONObject(result);
						if(!js.isNull("status")){
							if(js.optString("status").equals("OK")){

								// Saving happens in onAsyncCompletion, before onCompletion
								// reports.
								saveMeToInternalStorage();
								updated = true;
								return;
							}else{
								if(js.optString("status").equals("ERR")){
									errorCode = js.optInt("code");
								}
							}
						}

					} catch (JSONException e) {}
				}
			}

			@Override
			public void onCompletion(boolean success, String result) {

				// An error code wins over the updated flag.
				if(success && errorCode!=0){
					if(listener!=null)
						listener.onCompletion(false, errorCode);
				}
				else if(success && updated){
					if(listener!=null)
						listener.onCompletion(true, updated);
				}
				else{

					if(listener!=null)
						listener.onCompletion(false, null);
				}
			}
		});

		re.execute();
	}
	
	/**
	 * Fetches a users list parsed like followed users and cached as listMaxImages. An answered
	 * request that does not parse reports (true, null), so callers must test the list for null
	 * even on success.
	 */
	public void apiListMaxImages(final ListUsersOnCompletionListener listener) {
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_LIST_MAX_IMAGES + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListMaxImages");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteUser> list;
			
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && list != null) {
					if (listener != null) {
						listener.onCompletion(true, list);
					}
				} else if (success) {
					if (listener != null) {
						listener.onCompletion(true, null);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}

			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					list = getFollowedFromJson(data);
					
					if (list != null) {
						saveToCache(data, "listMaxImages");
					}
				}
			}			
		});
		executor.execute();
	}
	
	/**
	 * Cached copy from apiListMaxImages, or null.
	 */
	public ArrayList<InsoliteUser> getListMaxImagesCache() {
		String cache = loadFromCache("listMaxImages");
		if (cache != null) {
			return getFollowedFromJson(cache);
		}
		
		return null;
	}
	
	
	/**
	 * Same pattern as apiListMaxImages, cached as listMaxFollowers.
	 */
	public void apiListMaxFollowers(final ListUsersOnCompletionListener listener) {
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_LIST_MAX_FOLLOWERS + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListMaxFollowers");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteUser> list;
			
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && list != null) {
					if (listener != null) {
						listener.onCompletion(true, list);
					}
				} else if (success) {
					if (listener != null) {
						listener.onCompletion(true, null);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}

			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					list = getFollowedFromJson(data);
					
					if (list != null) {
						saveToCache(data, "listMaxFollowers");
					}
				}
			}			
		});
		executor.execute();
	}	
	
	/**
	 * Cached copy from apiListMaxFollowers, or null.
	 */
	public ArrayList<InsoliteUser> getListMaxFollowersFromCache() {
		String cache = loadFromCache("listMaxFollowers");
		if (cache != null) {
			return getFollowedFromJson(cache);
		}
		
		return null;
	}
	
	/**
	 * Same pattern again, cached as listLastConnected; an unparsable answer gives (true, null).
	 */
	public void apiListLastConnected(final ListUsersOnCompletionListener listener) {
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_LIST_LAST_CONNECTED + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListLastConnected");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteUser> list;
			
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && list != null) {
					if (listener != null) {
						listener.onCompletion(true, list);
					}
				} else if (success) {
					if (listener != null) {
						listener.onCompletion(true, null);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}

			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					list = getFollowedFromJson(data);
					
					if (list != null) {
						saveToCache(data, "listLastConnected");
					}
				}
			}			
		});
		executor.execute();
	}	
	
	/**
	 * Cached copy from apiListLastConnected, or null.
	 */
	public ArrayList<InsoliteUser> getListLastConnectedsFromCache() {
		String cache = loadFromCache("listLastConnected");
		if (cache != null) {
			return getFollowedFromJson(cache);
		}
		
		return null;
	}
	
	/**
	 * Fetches images from the users the signed-in user follows; the cache name includes the user
	 * ID, so each account keeps its own copy.
	 */
	public void apiListImagesFollowed(final ListImagesOnCompletionListener listener) {		
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		nameValuePairs.add(new Pair<String, String>("id_user", me.getIdUser() + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_LIST_IMAGES_FOLLOWED + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListImagesFollowed");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteImage> resultList = null;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && resultList != null) {
					if (listener != null) {
						listener.onCompletion(true, resultList);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}
			
			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					resultList = getImagesFromJson(data);
					
					// me is tested again because the user may have signed out while the request
					// ran.
					if (resultList != null && me != null) {
						saveToCache(data, "listFollowedImages_" + me.getIdUser());
					}
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Null when signed out, not cached, or unparsable.
	 */
	public ArrayList<InsoliteImage> getFollowedImagesFromCache() {
		if (me != null) {
			String cache = loadFromCache("listFollowedImages_" + me.getIdUser());
			if (cache != null) {
				return getImagesFromJson(cache);
			}
		}
		
		return null;
	}
	
	/**
	 * Fetches the list of walls; the listener gets an ArrayList of InsoliteWall as its Object
	 * result, and a parsed reply is cached as listWalls.
	 */
	public void apiListWalls(final ApiOnCompletionListener listener) {
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_LIST_WALLS + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListWalls");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteWall> resultList = null;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && resultList != null) {
					if (listener != null) {
						listener.onCompletion(true, resultList);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}
			
			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					resultList = getWallsFromJson(data);
					
					if (resultList != null) {
						saveToCache(data, "listWalls");
					}
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Null for bad JSON, a non-OK status or no walls array; walls that fail to parse are skipped.
	 */
	public ArrayList<InsoliteWall> getWallsFromJson(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (!jsonObject.isNull("status")) {
				if (jsonObject.optString("status").equals("OK")) { // OK response
					if (!jsonObject.isNull("walls")) {
						JSONArray jsonArray = jsonObject.optJSONArray("walls");
						if (jsonArray != null) {
							ArrayList<InsoliteWall> resultList = new ArrayList<InsoliteWall>();
							for (int i = 0; i < jsonArray.length(); i++) {
								InsoliteWall wall = InsoliteWall.fromJSONObject(jsonArray.optJSONObject(i));
								if (wall != null) {
									resultList.add(wall);
								}
							}
							return resultList;
						}
					}
				}
			}
		} catch (JSONException ex) {
			
		}
		return null;
	}
	
	/**
	 * Cached walls, or null.
	 */
	public ArrayList<InsoliteWall> getWallsFromCache() {
		String cache = loadFromCache("listWalls");
		if (cache != null) {
			return getWallsFromJson(cache);
		}
		
		return null;
	}

	/**
	 * Reads the posts of one wall; last_id is sent as given for paging.
	 */
	public void apiWallRead(int idWall, int lastId, final ListWallPostsOnCompletionListener listener) {
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		nameValuePairs.add(new Pair<String, String>("id_wall", idWall + ""));
		nameValuePairs.add(new Pair<String, String>("last_id", lastId + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_WALL_READ + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiWallRead");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteWallPost> resultList = null;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && resultList != null) {
					if (listener != null) {
						listener.onCompletion(true, resultList);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}
			
			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					// Unlike the other list calls, this reply is not written to the cache.
					resultList = getPublicMessagesFromJson(data);
					
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Posts arrive in an array named wall; same null rules as the other list parsers.
	 */
	public ArrayList<InsoliteWallPost> getPublicMessagesFromJson(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (!jsonObject.isNull("status")) {
				if (jsonObject.optString("status").equals("OK")) { // OK response
					if (!jsonObject.isNull("wall")) {
						JSONArray jsonArray = jsonObject.optJSONArray("wall");
						if (jsonArray != null) {
							ArrayList<InsoliteWallPost> resultList = new ArrayList<InsoliteWallPost>();
							for (int i = 0; i < jsonArray.length(); i++) {
								InsoliteWallPost post = InsoliteWallPost.fromJSONObject(jsonArray.optJSONObject(i));
								if (post != null) {
									resultList.add(post);
								}
							}
							return resultList;
						}
					}
				}
			}
		} catch (JSONException ex) {
			
		}
		return null;
	}

	/**
	 * Reports a wall post; (true, null) on status OK, otherwise (false, null), and signed out it
	 * fails at once.
	 */
	public void apiReportWallMessage(int idWall, int idWallPost, int idTargetUser, final ApiOnCompletionListener listener) {
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		nameValuePairs.add(new Pair<String, String>("id_user", me.getIdUser() + ""));
		nameValuePairs.add(new Pair<String, String>("id_wall", idWall + ""));
		nameValuePairs.add(new Pair<String, String>("id_message", idWallPost + ""));
		nameValuePairs.add(new Pair<String, String>("id_reported_user", idTargetUser + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_REPORT_WALL_MESSAGE + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiReportWallMessage");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean reported = false;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && reported) {
					if (listener != null) {
						listener.onCompletion(true, null);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}
			
			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.optString("status").equals("OK")) { // OK response
								reported = true;
							}
						}
					} catch (JSONException ex) {
						
					}
					
				}
			}
		});
		executor.execute();
	}

	/**
	 * Posts a message to a wall under the user's full name. An ERR with a non-zero code gives
	 * (false, code); any other answered request gives (true, id), where id is 0 when the reply had
	 * no OK status or no id. For example OK with id 57 gives (true, 57).
	 */
	public void apiWallWrite(int idWall, String msg, final ApiOnCompletionListener listener) {
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		nameValuePairs.add(new Pair<String, String>("id_user", me.getIdUser() + ""));
		nameValuePairs.add(new Pair<String, String>("id_wall", idWall + ""));
		// full_name is taken from me when the request is built.
		nameValuePairs.add(new Pair<String, String>("full_name", me.getFullName()));
		nameValuePairs.add(new Pair<String, String>("text", msg));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + G.API_WALL_WRITE + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiWallWrite");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			int messageId = 0;
			int errorCode = 0;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success) {
					if (errorCode != 0) {
						if (listener != null) {
							listener.onCompletion(false, errorCode);
						}						
					} else {
						if (listener != null) {
							listener.onCompletion(true, messageId);
						} 
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}
			
			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.optString("status").equals("OK")) { // OK response
								// optInt gives 0 when id is missing.
								messageId = jsonObject.optInt("id");
								
							} else if (jsonObject.optString("status").equals("ERR")) {
								errorCode = jsonObject.optInt("code");
							}
						}
					} catch (JSONException ex) {
						
					}
					
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Lists the signed-in user's conversations from secureServer; the parsed list is cached per
	 * user and also sets unread.
	 */
	public void apiListContacts(final ListContactsOnCompletionListener listener) {		
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		nameValuePairs.add(new Pair<String, String>("id_user", me.getIdUser() + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.secureServer + G.API_LIST_CONTACTS + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListContacts");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteContact> resultList = null;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && resultList != null) {
					if (listener != null) {
						listener.onCompletion(true, resultList);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}
			
			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					resultList = getContactsFromJson(data);
					
					if (resultList != null && me != null) {
						// The total is recomputed from scratch on each parsed reply and overwrites
						// Model.unread. A failed or unparsable reply, or one that arrives after a
						// logout, leaves the previous total in place. For example, contacts with 2,
						// 0 and 3 unread give 5.
						int unread = 0;
						for (InsoliteContact contact : resultList) {
							unread += contact.getUnread();
						}
						
						Model.this.unread = unread;
						
						// Saved under listContacts_ plus the user ID, the name
						// getContactsFromCache reads.
						saveToCache(data, "listContacts_" + me.getIdUser());
					}
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Null for bad JSON, a non-OK status or no contacts array; contacts that fail to parse are
	 * skipped.
	 */
	public ArrayList<InsoliteContact> getContactsFromJson(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (!jsonObject.isNull("status")) {
				if (jsonObject.optString("status").equals("OK")) { // OK response
					if (!jsonObject.isNull("contacts")) {
						JSONArray jsonArray = jsonObject.optJSONArray("contacts");
						if (jsonArray != null) {
							ArrayList<InsoliteContact> resultList = new ArrayList<InsoliteContact>();
							for (int i = 0; i < jsonArray.length(); i++) {
								InsoliteContact contact = InsoliteContact.fromJSONObject(jsonArray.optJSONObject(i));
								if (contact != null) {
									resultList.add(contact);
								}
							}
							return resultList;
						}
					}
				}
			}
		} catch (JSONException ex) {
			
		}
		return null;
	}
	
	/**
	 * Cached contacts of the signed-in user, or null when signed out, not cached or unparsable.
	 */
	public ArrayList<InsoliteContact> getContactsFromCache() {
		if (me != null) {
			String cache = loadFromCache("listContacts_" + me.getIdUser());
			if (cache != null) {
				return getContactsFromJson(cache);
			}
		}
		
		return null;
	}
	
	/**
	 * Lists the messages exchanged with one contact, paged by idLast. The cache name joins both
	 * IDs; for example user 5 with contact 9 is listMessage_5_with_9.
	 */
	public void apiListMessages(int idContact, int idLast, final ListMessagesOnCompletionListener listener) {
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", G.SYS_OS)); // Android
		nameValuePairs.add(new Pair<String, String>("id_user", me.getIdUser() + ""));
		nameValuePairs.add(new Pair<String, String>("id_contact", idContact + ""));
		nameValuePairs.add(new Pair<String, String>("id_last", idLast + ""));
		RemoteExecutor executor = new RemoteExecutor();
		// Message lists use secureServer, while image messages are sent to apiServer.
		executor.setUrl(this.secureServer + G.API_LIST_MESSAGES + G.PHP);
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListMessages");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteContactMessage> resultList = null;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success && resultList != null) {
					if (listener != null) {
						listener.onCompletion(true, resultList);
					}
				} else {
					if (listener != null) {
						listener.onCompletion(false, null);
					}
				}
			}
			
			@Override
			public void onAsyncCompletion(boolean success, String data) {
				if (success) {
					resultList = getContactsMessageFromJson(data);
					
					if (resultList != null && me != null) {
						// only the first page is cached
						if (idLast == 0) {
							saveToCache(data, "listMessage_" + me.getIdUser() + "_with_" + idContact);
						}
					}
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Null for bad JSON, a non-OK status or no messages array; messages that fail to parse are
	 * skipped.
	 */
	public ArrayList<InsoliteContactMessage> getContactsMessageFromJson(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (!jsonObject.isNull("status")) {
				if (jsonObject.optString("status").equals("OK")) { // OK response
					if (!jsonObject.isNull("messages")) {
						JSONArray jsonArray = jsonObject.optJSONArray("messages");
						if (jsonArray != null) {
							ArrayList<InsoliteContactMessage> resultList = new ArrayList<InsoliteContactMessage>();
							for (int i = 0; i < jsonArray.length(); i++) {
								InsoliteContactMessage message = InsoliteContactMessage.fromJSONObject(jsonArray.optJSONObject(i));
								if (message != null) {
									resultList.add(message);
								}
							}
							return resultList;
						}
					}
				}
			}
		} catch (JSONException ex) {
			
		}
		return null;
	}
	
	/**
	 * Callback for the users lists; resultList may be null, also with success true for
	 * apiListMaxImages, apiListMaxFollowers and apiListLastConnected.
	 */
	public interface ListUsersOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteUser> resultList);
	}
	
	/**
	 * Callback for apiWallRead; the list is null on failure.
	 */
	public interface ListWallPostsOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteWallPost> resultList);
	}
	
	/**
	 * Callback for apiListContacts; the list is null on failure.
	 */
	public interface ListContactsOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteContact> resultList);
	}
	
	/**
	 * Callback for apiListMessages; the list is null on failure.
	 */
	public interface ListMessagesOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteContactMessage> resultList);
	}	

    /**
     * Server times are parsed and formatted as yyyy-MM-dd HH:mm:ss in UTC with a US locale,
     * whatever the device settings. The instance is shared and SimpleDateFormat keeps state while
     * parsing, so it must be used from one thread at a time.
     */
    private SimpleDateFormat getInputDateFormatter() {
        if (inputDateFormatter == null) {
            inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            inputDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return inputDateFormatter;
    }

    /**
     * The locale follows the current_language string: fr uses France, ar uses Arabic for Morocco,
     * anything else US. The pattern comes from the date_format string and times show in the device
     * time zone. Both are fixed when first built and kept for the life of the instance.
     */
    private SimpleDateFormat getLongOutputDateFormatter() {
        if (longOutputDateFormatter == null) {
            Locale locale = Locale.US;
            // current_language is read from resources, not from the device locale.
            if ("fr".equals(appContext.getString(R.string.current_language))) {
                locale = Locale.FRANCE;
            } else if ("ar".equals(appContext.getString(R.string.current_language))) {
                locale = new Locale("ar", "MA");
            }

            longOutputDateFormatter = new SimpleDateFormat(appContext.getString(R.string.date_format), locale);
            longOutputDateFormatter.setTimeZone(TimeZone.getDefault());
        }

        return longOutputDateFormatter;
    }

    /**
     * Short pattern from chat_message_date_format, US locale, device time zone, built once.
     */
    private SimpleDateFormat getShortOutputDateFormatter() {
        if (shortOutputDateFormatter == null) {
            shortOutputDateFormatter = new SimpleDateFormat(appContext.getString(R.string.chat_message_date_format), Locale.US);
            shortOutputDateFormatter.setTimeZone(TimeZone.getDefault());
        }

        return shortOutputDateFormatter;
    }

    /**
     * Cached first page of the conversation with that user, or null.
     */
    public ArrayList<InsoliteContactMessage> getContactsMessageFromCache(int idUserReceiver) {
        if (me != null) {
            String jsonResponse = loadFromCache("listMessage_" + me.getIdUser() + "_with_" + idUserReceiver);
            if (jsonResponse != null) {
                return getContactsMessageFromJson(jsonResponse);
            }
        }

        return null;
    }

    /**
     * Removes the cached conversation; a missing file is fine.
     */
    public void deleteContactsMessageFromCache(int idUserReceiver) {
        if (me != null) {
            deleteFromCache("listMessage_" + me.getIdUser() + "_with_" + idUserReceiver);
        }
    }

    /**
     * Sends a text message from idFrom to idTo. An ERR with a non-zero code gives (false, code);
     * OK with a non-zero id_message gives (true, id); anything else gives (false, null).
     */
    public void apiSendMessageTxt(final int idFrom, final int idTo, String text, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", G.SYS_OS));
        params.add(new Pair<String, String>("id_from", "" + idFrom));
        params.add(new Pair<String, String>("id_to", "" + idTo));
        params.add(new Pair<String, String>("text", text));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(secureServer + G.API_SEND_MESSAGE_TXT + G.PHP);
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiSendMessageTxt");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            int errorCode = 0;
            int messageId = 0;

            @Override
            public void onAsyncCompletion(boolean success, String jsonResponse) {
                if (success) { //AsyncTask execution was successful
                    try {
                        JSONObject jObject = new JSONObject(jsonResponse);

                        if (!jObject.isNull("status")) {
                            if (jObject.optString("status").equals("OK")) {
                                // optInt gives 0 when id_message is missing, which onCompletion
                                // reports as failure.
                                messageId = jObject.optInt("id_message");
                            } else if (jObject.optString("status").equals("ERR")) {
                                errorCode = jObject.optInt("code");
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean success, String jsonResponse) {
                if (success) { //AsyncTask execution was successful
                    if (errorCode != 0) {
                        if (listener != null) {
                            listener.onCompletion(false, errorCode);
                        }
                    } else {
                        if (messageId != 0) {
                            if (listener != null) {
                                listener.onCompletion(true, messageId);
                            }
                        } else {
                            if (listener != null) {
                                listener.onCompletion(false, null);
                            }
                        }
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

    /**
     * Result of sendMessageImage: the new message ID and the text the server returns for it. As an
     * inner class, each instance keeps a reference to the Model.
     */
    public class ImgMessage {
        public int id;
        public String text;
    }

    /**
     * Sends a bitmap as an image message to idToUser in a multipart POST on a background thread.
     * Signed out or without a bitmap, the listener gets (false, null) at once.
     */
    public void sendMessageImage(final Bitmap bitmap, final int idToUser, final ApiOnCompletionListener listener) {
        if (me != null && bitmap != null) {
            new AsyncTask<Void, Void, String>() {
                boolean ok = false;
                int errorCode = 0;
                ImgMessage message = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    String jsonResponse = null;
                    HttpURLConnection conn = null;

                    try {
                        String boundary = "===*=" + System.currentTimeMillis() + "===*=";
                        // Image messages go to apiServer, not to secureServer like text messages.
                        URL url = new URL(apiServer + G.API_SEND_MESSAGE_IMG + G.PHP);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(G.API_TIMEOUT_CONNECT);
                        conn.setReadTimeout(G.API_TIMEOUT_READ);
                        conn.setRequestProperty("Connection", "close");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                        // Parts follow the same layout as in uploadFile: boundary line, headers,
                        // blank line, value, CRLF; id_from is the signed-in user.
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"app_identifier\"\r\n");
                        request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(appContext.getPackageName());
                        request.writeBytes("\r\n");
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"sys_os\"\r\n");
                        request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(G.SYS_OS);
                        request.writeBytes("\r\n");
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"app_version\"\r\n");
                        request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(getAppVersion());
                        request.writeBytes("\r\n");
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"id_from\"\r\n");
                        request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(me.getIdUser() + "");
                        request.writeBytes("\r\n");
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"id_to\"\r\n");
                        request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(idToUser + "");
                        request.writeBytes("\r\n");
                        request.writeBytes("--" + boundary + "\r\n");
                        // Fixed part name image and file name file.jpg, as in uploadFile.
                        request.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"file.jpg\"\r\n");
                        request.writeBytes("Content-Type: image/jpeg\r\n");
                        request.writeBytes("\r\n");

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 80 JPEG, built fully in memory before it is written.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] byteArray = stream.toByteArray();
                        request.write(byteArray);

                        request.writeBytes("\r\n");
                        request.writeBytes("--" + boundary + "--" + "\r\n");
                        request.flush();

                        // Reading the code finishes the upload and waits for the reply; only 200
                        // is read further.
                        int responseCode = conn.getResponseCode();
                        conn.getResponseMessage();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                            InputStreamReader inputReader = new InputStreamReader(input, "UTF-8");

                            int itemRead = 0;
                            char itemBuffer[] = new char[8192];
                            long tmpSize = 0;
                            StringBuffer responseBuffer = new StringBuffer();
                            while ((itemRead = inputReader.read(itemBuffer)) > 0) {
                                tmpSize += itemRead;
                                // give up on responses larger than 1 MB
                                if (tmpSize > 1048576) {
                                    inputReader.close();
                                    conn.disconnect();
                                    return null;
                                }
                                responseBuffer.append(itemBuffer, 0, itemRead);
                            }
                            inputReader.close();
                            jsonResponse = responseBuffer.toString();

                            if (jsonResponse != null) {
                                try {
                                    JSONObject jObject = new JSONObject(jsonResponse);

                                    if (!jObject.isNull("status")) {
                                        // ok means the server sent some status; message is filled
                                        // only for OK and errorCode only for ERR.
                                        ok = true;
                                        if (jObject.optString("status").equals("OK")) {
                                            message = new ImgMessage();
                                            // optInt and optString default to 0 and an empty
                                            // string when the fields are missing.
                                            message.id = jObject.optInt("id_message");
                                            message.text = jObject.optString("text");
                                        } else if (jObject.optString("status").equals("ERR")) {
                                            errorCode = jObject.optInt("code");
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }

                        // Skipped when an exception jumps to the catch; the finally block still
                        // disconnects.
                        request.close();
                    } catch (Exception e) {
                    } finally {
                        // If new URL or openConnection throws, conn is still null here.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                    return jsonResponse;
                }

                // Outcomes: (false, code) for an ERR with a non-zero code, (true, ImgMessage) for
                // OK, and (false, null) for anything else, including ERR without code.
                @Override
                protected void onPostExecute(String jsonResponse) {
                    if (ok) { //server answered with a status
                        if (errorCode != 0) {
                            if (listener != null) {
                                listener.onCompletion(false, errorCode);
                            }
                        } else {
                            if (message != null) {
                                if (listener != null) {
                                    listener.onCompletion(true, message);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onCompletion(false, null);
                                }
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(false, null);
                        }
                    }
                }
            }.execute();
        } else {
            if (listener != null) {
                listener.onCompletion(false, null);
            }
        }
    }

    /**
     * Blocks a user for the signed-in account; (true, true) on status OK. Signed out, it reports
     * (false, null) at once.
     */
    public void apiAddBlockedUser(int idBlockedUser, final ApiOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", G.SYS_OS));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
            params.add(new Pair<String, String>("id_blocked", "" + idBlockedUser));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + G.API_ADD_BLOCKED_USER + G.PHP);
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiAddBlockedUser");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                int errorCode = 0;
                boolean ok = false;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        try {
                            JSONObject jObject = new JSONObject(jsonResponse);

                            if (!jObject.isNull("status")) {
                                if (jObject.optString("status").equals("ERR")) {
                                    errorCode = jObject.optInt("code");
                                } else if (jObject.optString("status").equals("OK")) {
                                    ok = true;
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                @Override
                public void onCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        // Success is reported as (true, true), so callers get a Boolean, while on
                        // server error, or a reply without status OK, they get the Integer code
                        // (0 when the reply gives none).
                        if (errorCode != 0 || !ok) {
                            if (listener != null) {
                                listener.onCompletion(false, errorCode);
                            }
                        } else {
                            if (listener != null) {
                                listener.onCompletion(true, true);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(false, null);
                        }
                    }
                }
            });
            remoteExecutor.execute();
        } else {
            if (listener != null) {
                listener.onCompletion(false, null);
            }
        }
    }

    /**
     * Unblocks a user; outcomes match apiAddBlockedUser.
     */
    public void apiDeleteBlockedUser(int idBlockedUser, final ApiOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", G.SYS_OS));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
            params.add(new Pair<String, String>("id_blocked", "" + idBlockedUser));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + G.API_DELETE_BLOCKED_USER + G.PHP);
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiDeleteBlockedUser");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                int errorCode = 0;
                boolean ok = false;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        try {
                            JSONObject jObject = new JSONObject(jsonResponse);

                            if (!jObject.isNull("status")) {
                                if (jObject.optString("status").equals("ERR")) {
                                    errorCode = jObject.optInt("code");
                                } else if (jObject.optString("status").equals("OK")) {
                                    ok = true;
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                @Override
                public void onCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        if (errorCode != 0 || !ok) {
                            if (listener != null) {
                                listener.onCompletion(false, errorCode);
                            }
                        } else {
                            if (listener != null) {
                                listener.onCompletion(true, true);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(false, null);
                        }
                    }
                }
            });
            remoteExecutor.execute();
        } else {
            if (listener != null) {
                listener.onCompletion(false, null);
            }
        }
    }

    /**
     * Lists the users the signed-in account has blocked; a parsed reply is cached per user ID.
     */
    public void apiListBlockedUsers(final ListUsersOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", G.SYS_OS));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + G.API_LIST_BLOCKED_USERS + G.PHP);
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiListBlockedUsers");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                ArrayList<InsoliteUser> resultList = null;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        resultList = getBlockedUsersFromJson(jsonResponse);
                        if (resultList != null) {
                            if (me != null) {
                                // Cached only while someone is signed in, under
                                // list_blocked_users_ plus the user ID.
                                saveToCache(jsonResponse, "list_blocked_users_" + me.getIdUser());
                            }
                        }
                    }
                }

                @Override
                public void onCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        if (resultList != null) {
                            if (listener != null) {
                                listener.onCompletion(true, resultList);
                            }
                        } else {
                            if (listener != null) {
                                listener.onCompletion(false, null);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(false, null);
                        }
                    }
                }
            });
            remoteExecutor.execute();
        } else {
            if (listener != null) {
                listener.onCompletion(false, null);
            }
        }
    }

    /**
     * Same shape and null rules as getFollowedFromJson, with a while loop over users.
     */
    public ArrayList<InsoliteUser> getBlockedUsersFromJson(String jsonResponse) {
        try {
            JSONObject jObject = new JSONObject(jsonResponse);

            if (!jObject.isNull("status")) {
                if (jObject.optString("status").equals("OK")) {
                    if (!jObject.isNull("users")) {
                        JSONArray jUsers = jObject.optJSONArray("users");

                        if (jUsers != null) {
                            ArrayList<InsoliteUser> list = new ArrayList<InsoliteUser>();
                            int i = 0;
                            while (i < jUsers.length()) {
                                JSONObject jUser = jUsers.optJSONObject(i);

                                InsoliteUser user = InsoliteUser.fromJSONObject(jUser);
                                if (user != null) {
                                    list.add(user);
                                }

                                i++;
                            }

                            return list;
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * Cached blocked list, or null when signed out, not cached or unparsable.
     */
    public ArrayList<InsoliteUser> getBlockedUsersFromCache() {
        if (me != null) {
            String jsonResponse = loadFromCache("list_blocked_users_" + me.getIdUser());
            if (jsonResponse != null) {
                return getBlockedUsersFromJson(jsonResponse);
            }
        }
        return null;
    }

    /**
     * Deletes a conversation on the server; after status OK the cached messages with that contact
     * are removed as well. Outcomes match apiAddBlockedUser.
     */
    public void apiDeleteContact(final int idContact, final ApiOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", G.SYS_OS));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
            params.add(new Pair<String, String>("id_contact", "" + idContact));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + G.API_DELETE_CONTACT + G.PHP);
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiDeleteContact");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                int errorCode = 0;
                boolean ok = false;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        try {
                            JSONObject jObject = new JSONObject(jsonResponse);

                            if (!jObject.isNull("status")) {
                                if (jObject.optString("status").equals("ERR")) {
                                    errorCode = jObject.optInt("code");
                                } else if (jObject.optString("status").equals("OK")) {
                                    ok = true;
                                    // The cached conversation is removed as soon as the OK reply
                                    // is parsed, before the listener is told.
                                    deleteContactsMessageFromCache(idContact);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                @Override
                public void onCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        if (errorCode != 0 || !ok) {
                            if (listener != null) {
                                listener.onCompletion(false, errorCode);
                            }
                        } else {
                            if (listener != null) {
                                listener.onCompletion(true, true);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onCompletion(false, null);
                        }
                    }
                }
            });
            remoteExecutor.execute();
        } else {
            if (listener != null) {
                listener.onCompletion(false, null);
            }
        }
    }

    /**
     * Age of the followed images cache; signed out counts as old.
     */
    public boolean isCacheImagesOld() {
        if (me != null) {
            return isCacheOld("listFollowedImages_" + me.getIdUser());
        } else {
            return true;
        }
    }

    /**
     * Writes the text to a file of that name in the app cache directory, replacing earlier
     * contents; the write also refreshes the file time that isCacheOld reads. IO errors are
     * swallowed, so a failed write leaves no trace.
     */
    public void saveToCache(String stringToSave, String fileName) {
        // The path is rebuilt from getCacheDir on each call.
        String CACHE_DIR_NAME = appContext.getCacheDir().getPath();

        FileWriter writer = null;
        try {
            File yourFile = new File(CACHE_DIR_NAME + "/" + fileName);
            writer = new FileWriter(yourFile);

            writer.write(stringToSave, 0, stringToSave.length());
        } catch (IOException e) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException err) {
            }
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public String loadFromCache(String fileName) {
        String CACHE_DIR_NAME = appContext.getCacheDir().getPath();

        return loadFromFile(CACHE_DIR_NAME + "/" + fileName);
    }

    /**
     * The result of delete is ignored; a missing file changes nothing.
     */
    public void deleteFromCache(String fileName) {
        File cacheDir = appContext.getCacheDir();
        File file = new File(cacheDir, fileName);
        file.delete();
    }

    /**
     * A file older than ten minutes (600,000 ms) or missing counts as old; Math.abs also makes a
     * file time far in the future count as old. For example a file written 11 minutes ago gives
     * true, one written 9 minutes ago false.
     */
    public boolean isCacheOld(String fileName) {
        String CACHE_DIR_NAME = appContext.getCacheDir().getPath();

        File f = new File(CACHE_DIR_NAME + "/" + fileName);
        if (f.exists()) {
            if (Math.abs(System.currentTimeMillis() - f.lastModified()) > 10 * 60 * 1000) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Turns a UTC server time into a label: today at time, yesterday at time (both with the short
     * format), or the long format for anything else. Days are compared by calendar fields in the
     * device time zone. An unparsable string gives an empty label.
     */
    public String getDisplayDate(String inputDate) {
        //display date
        try {
            // Parsed as UTC by the shared input formatter.
            Date parsedDate = getInputDateFormatter().parse(inputDate);

            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            // Yesterday is the calendar day 24 hours ago; at 00:30 that is the previous day, so a
            // message from 23:50 the day before shows as yesterday.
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
     * Null for text that does not match the server pattern.
     */
    public Date getDateFromStringUTC(String inputDate) {
        try {
            return getInputDateFormatter().parse(inputDate);
        } catch (ParseException pe) {
            return null;
        }
    }

    /**
     * Formats in the server pattern, in UTC.
     */
    public String getStringUTCFromDate(Date inputDate) {
        return getInputDateFormatter().format(inputDate);
    }

    /**
     * Short format only, without today or yesterday labels; empty on parse failure.
     */
    public String getDisplayPostDate(String inputDate) {
        try {
            Date parsedDate = getInputDateFormatter().parse(inputDate);

            return getShortOutputDateFormatter().format(parsedDate);
        } catch (ParseException pe) {
            return "";
        }
    }

    /**
     * Returns the MD5 of the text's bytes in the platform default charset as 32 lowercase hex
     * digits, or an empty string when MD5 is unavailable.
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
                // Masking with 0xFF turns the signed byte into 0 to 255; values below 16 get a
                // leading 0, so byte 0x0a becomes 0a and each byte takes two characters.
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
     * versionName of this package, looked up once and cached; empty when the lookup fails. Android
     * 13 and later use the PackageInfoFlags overload, older releases the int one.
     */
    public String getAppVersion() {

        if (app_version == null) {
            try {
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

    /**
     * May be null.
     */
    public String getAndroidID() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Upper-case MD5 hex of the Android ID, or null when there is none.
     */
    public String getAdmobDeviceID() {
        String s = getAndroidID();
        if (s != null)
            return md5(s).toUpperCase(Locale.US);

        return null;
    }

    /**
     * Reads deviceIdHash from the FBAdPrefs preferences; null when nothing was stored there.
     */
    public String getFBDeviceID() {
        SharedPreferences prefs = appContext.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
        return prefs.getString("deviceIdHash", null);
    }

    /**
     * Returns this install's device ID. A stored ID is reused unless the stored model differs from
     * Build.MODEL. A new ID is the MD5 of the package name joined to the Android ID; a missing or
     * empty Android ID, or one equal to the listed constant, is replaced by a random UUID, so that
     * ID lasts only through the saved preference.
     */
    private String getDeviceUid() {
        if (device_uid != null) return device_uid;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        device_uid = settings.getString(PREF_DEVICE_ID, null);

        String androidModel = android.os.Build.MODEL;
        String androidModelLocal = settings.getString(PREF_DEVICE_MODEL, null);

        if (androidModel != null && androidModel.length() > 0 && androidModelLocal != null && androidModelLocal.length() > 0) {
            // A model change drops the stored ID, so a new one is built below.
            if (!androidModelLocal.equals(androidModel)) {
                device_uid = null; //reset device id
            }
        }

        //save model if has changed
        if (androidModelLocal == null || androidModelLocal.length() == 0 || (androidModel != null && androidModel.length() > 0 && !androidModelLocal.equals(androidModel))) {
            // Written when no model was stored or the model changed, so the next run compares with
            // the current one.
            settings.edit().putString(PREF_DEVICE_MODEL, androidModel).apply();
        }

        if (device_uid != null && device_uid.length() > 0)
            return device_uid;

        String androidId = getAndroidID();

        // The constant compared here is treated the same as a missing Android ID.
        if (androidId == null || androidId.equals("") || androidId.equals("9774d56d682e549c")) {
            androidId = UUID.randomUUID().toString();
            device_uid = md5(appContext.getPackageName() + androidId);
        } else device_uid = md5(appContext.getPackageName() + androidId);

        // Saved asynchronously with apply; the memo already holds the value for this process.
        settings.edit().putString(PREF_DEVICE_ID, device_uid).apply();

        return device_uid;
    }

    /**
     * Sends the device profile each session and takes the latest version and ad IDs from the
     * reply. gmt_sec is the current UTC offset in seconds with daylight time included: a raw
     * offset of 3,600,000 ms plus 3,600,000 ms of daylight saving gives 7200.
     */
    private void apiUpdateDevice() {
        Date now = new Date();
        // Short English time zone name, which changes with daylight time, for example CET or CEST.
        String timezone = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(now), TimeZone.SHORT, Locale.ENGLISH);
        String gmtSec = "" + ((TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(now) ? TimeZone.getDefault().getDSTSavings() : 0)) / 1000);
        String androidId = getAndroidID();

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", appContext.getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("uuid", getDeviceUid()));
        nameValuePairs.add(new Pair<>("sys_os", G.SYS_OS));
        nameValuePairs.add(new Pair<>("sys_machine", Build.MODEL));
        nameValuePairs.add(new Pair<>("sys_version", Build.VERSION.RELEASE));
        nameValuePairs.add(new Pair<>("sys_rom", Build.DISPLAY));
        nameValuePairs.add(new Pair<>("language", appContext.getString(R.string.current_language)));
        nameValuePairs.add(new Pair<>("sys_language", Locale.getDefault().getLanguage()));
        nameValuePairs.add(new Pair<>("timezone", timezone));
        nameValuePairs.add(new Pair<>("gmt_sec", gmtSec));
        // uuid_vendor carries the raw Android ID, empty when there is none.
        nameValuePairs.add(new Pair<>("uuid_vendor", (androidId != null ? androidId : "")));
        nameValuePairs.add(new Pair<>("sys_vendor", Build.BRAND));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(secureServer + G.API_UPDATE_DEVICE + G.PHP);
        remoteExecutor.setNameValuePairs(nameValuePairs);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiUpdateDevice");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            @Override
            public void onAsyncCompletion(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (!json.isNull("status") && json.optString("status").equals("OK")) {
                            JSONObject jsonApp = json.optJSONObject("app");
                            if (jsonApp != null) {
                                // server values override the app's default ad ids
                                lastVersion = jsonApp.optString("vers");
                                // optString with the app's own value as fallback keeps the default
                                // for each key the reply lacks.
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

    /**
     * Registers a push token for this device; fire-and-forget, and dev is always 0.
     */
    public void apiUpdateToken(String token) {
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", appContext.getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", G.SYS_OS));
        nameValuePairs.add(new Pair<>("uuid", getDeviceUid()));
        nameValuePairs.add(new Pair<>("token", token));
        nameValuePairs.add(new Pair<>("dev", "0"));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(secureServer + G.API_UPDATE_TOKEN + G.PHP);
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

    /**
     * Null until a device update reply with an app object arrives.
     */
    public String getLastVersion() {
        return lastVersion;
    }

    /**
     * Current ad IDs, which may change after the first apiUpdateDevice reply of each session.
     */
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
     * Reads a raw resource by name as text; null when no resource has that name or reading fails.
     */
    public static String readFromResource(Context context, String resource) {
        String retString = null;
        // getIdentifier looks the name up among raw resources and returns 0 when absent.
        int resId = context.getResources().getIdentifier(resource, "raw", context.getPackageName());
        if (resId != 0) {
            try {
                InputStream is = context.getResources().openRawResource(resId);
                // The stream is closed here only when stream2String returns; stream2String closes
                // its reader when it succeeds.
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
     * Reads the whole stream with the platform default charset and closes the reader; any
     * exception gives null.
     */
    public static String stream2String(InputStream input) {
        try {
            final InputStreamReader reader = new InputStreamReader(input);
            StringBuilder builder = new StringBuilder();
            final char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, read);
            }
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Kept in the InsoliteUserEmail preferences, apart from the saved user file, so it survives
     * logout.
     */
    public void saveUserEmailToSharedPreferences(String email) {
        SharedPreferences prefs = appContext.getSharedPreferences("InsoliteUserEmail", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("insoliteUserEmail", email);
        editor.apply();
    }

    /**
     * An empty string when no email was ever saved.
     */
    public String getUserEmailFromSharedPreferences() {
        SharedPreferences prefs = appContext.getSharedPreferences("InsoliteUserEmail", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("insoliteUserEmail", "");
        } else {
            // return nothing or null if shared prefs is not found
            return null;
        }
    }

    public void saveUserNavigationModeToSharedPreferences(int mode) {
        SharedPreferences prefs = appContext.getSharedPreferences("UserNavigationMode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("navigationMode", mode);
        editor.apply();
    }

    /**
     * 0 when no mode was ever saved.
     */
    public int getUserNavigationModeFromSharedPreferences() {
        SharedPreferences prefs = appContext.getSharedPreferences("UserNavigationMode", Context.MODE_PRIVATE);
        return prefs.getInt("navigationMode", 0);
    }

    /**
     * Reads a file from the app's private files directory; null when absent.
     */
    public String loadFromInternalStorage(String filename) {
        return loadFromFile(appContext.getFilesDir() + "/" + filename);
    }

    /**
     * Writes me as JSON to the private file InsoliteUserMe, replacing the previous one. Does
     * nothing when me is null, so signing out relies on deleteUserFromInternalStorage; every error
     * is swallowed.
     */
    public void saveMeToInternalStorage() {
        try {
            if (me != null) {
                JSONObject jsonSave = me.getJSONObject();
                if (jsonSave != null) {
                    // openFileOutput in private mode truncates and rewrites the file.
                    FileOutputStream fos = appContext.openFileOutput("InsoliteUserMe", Context.MODE_PRIVATE);
                    try {
                        fos.write(jsonSave.toString().getBytes());
                    } finally {
                        // Closed in finally, so a failed write still releases the file.
                        fos.close();
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Loads the saved user into me; a missing or unparsable file sets me to null, replacing any
     * user already in memory.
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

    /**
     * Removes the saved user file; the result of delete is ignored.
     */
    public void deleteUserFromInternalStorage() {
        File dir = appContext.getFilesDir();
        File file = new File(dir, "InsoliteUserMe");
        file.delete();
    }

    /**
     * Linear scan of the followed IDs with unboxed value comparison; false when signed out.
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

    /**
     * Removes the first matching ID and saves me. Because i is an int, remove(i) drops the element
     * at index i, not the value i.
     */
    public boolean removeFollowed(int idUser) {
        if (me != null && me.getFollow() != null) {
            for (int i = 0; i < me.getFollow().size(); i++) {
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
     * Adds the ID to the local follow list and saves me, unless it is already there. Returns false
     * only for an ID already followed; with no user or no list it returns true without adding
     * anything.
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

        Uri soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + soundRes);

        if (soundUri == null) return;

        Ringtone notif = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);

        if (notif == null) return;

        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        notif.setAudioAttributes(aa);
        notif.play();

    }

    /**
     * Sound for a received message.
     */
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
     * When Play services are available, fetches and sends the push token. When the problem is one
     * the user can resolve, shows an alert on the current activity at most once per
     * G.GCM_RETRY_ALERT days (the value times 86,400,000 ms). Any other status does nothing.
     */
    private void registerPush() {
        int gcmStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
        if (gcmStatus == ConnectionResult.SUCCESS) {
            UpdateTokenPush();
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(gcmStatus)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // 0 when the alert was never shown, which allows it at once.
            long lastMillis = prefs.getLong("lastGcmAlert", 0);
            long newMillis = new Date().getTime();

            // alert at most once a week
            if (lastMillis == 0 || Math.abs(newMillis - lastMillis) >= (1000 * 60 * 60 * 24 * G.GCM_RETRY_ALERT)) {
                // The time is saved only after the dialog was shown, so with no live activity the
                // alert is tried again next session.
                if (lastActivity != null) {
                    ParentActivity activity = lastActivity.get();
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

    /**
     * Gets the Firebase push token asynchronously and sends it with apiUpdateToken; failures and
     * empty tokens are dropped.
     */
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
                            if (token != null && !token.equals("")) {
                                apiUpdateToken(token);
                            }
                        }
                    });
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a push text in a dialog on the current activity, with the app name as the default
     * title. Skipped when the text is empty or no usable activity is around; the dialog is posted
     * with runOnUiThread, so callers may be on any thread.
     */
    public void dialogAlertPush(String title, String text) {
        if (text == null || text.length() == 0)
            return;

        if (lastActivity != null) {
            final ParentActivity activity = lastActivity.get();
            if (activity != null) {
                // isDestroyedCompat is a ParentActivity method; a finishing or destroyed activity
                // gets no dialog.
                if (!activity.isFinishing() && !activity.isDestroyedCompat()) {
                    final String titleFinal;
                    final String textFinal = text;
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
        // Lower-cases the name, so the test ignores case, and rejects it when it contains any of
        // four reserved substrings; for example Super Admin is rejected.
        name = name.toLowerCase();
        return !name.contains("admin") && !name.contains("moderat") && !name.contains("marocinsolite") && !name.contains("maroc insolite");
    }

    /**
     * Fetches a page of the feed; id_user is 0 when signed out. Only the first page (last 0) is
     * cached, under feed_ plus the user ID or under feed_global.
     */
    public void apiGetFeed(final int last, final int limit, final FeedOnCompletionListener listener) {
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", appContext.getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", G.SYS_OS));
        nameValuePairs.add(new Pair<>("id_user", (me != null ? ("" + me.getIdUser()) : "0")));
        nameValuePairs.add(new Pair<>("last", last + ""));
        nameValuePairs.add(new Pair<>("limit", limit + ""));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(apiServer + G.API_FEED + G.PHP);
        remoteExecutor.setNameValuePairs(nameValuePairs);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiGetFeed");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteFeed feed = null;

            public void onAsyncCompletion(boolean success, String result) {
                // The assignment keeps the parsed feed for onCompletion; an unparsable reply
                // caches nothing.
                if (success && (feed = getFeedFromJson(result)) != null) {
                    if (last == 0) {
                        saveToCache(result, (me != null ? ("feed_" + me.getIdUser()) : "feed_global"));
                    }
                }
            }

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

    /**
     * Reads the cache that matches the current sign-in state, so signing in or out switches to
     * another cached feed.
     */
    public InsoliteFeed getFeedFromCache() {

        String json = loadFromCache((me != null ? ("feed_" + me.getIdUser()) : "feed_global"));

        if (json != null) {
            return getFeedFromJson(json);
        }

        return null;
    }

    /**
     * Static parser: requires status OK and a feed value, then hands the whole reply object to
     * InsoliteFeed.fromJSONObject. Null for null input, bad JSON or any failed check.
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

    /**
     * Does nothing; session tracking uses start, stop and resume only.
     */
    public void pauseActivity(Activity activity) {
    }

    /**
     * Callback for apiGetFeed; feed is null on failure.
     */
    public interface FeedOnCompletionListener {
        public void onCompletion(boolean success, InsoliteFeed feed);
    }

  
  /**
   * Callback for apiListCategories; the list is null on failure.
   */
  public interface ListCategoriesOnCompletionListener {
    
    void onCompletion(boolean status, ArrayList<InsoliteCategory> result);
  }


  /**
   * Callback for apiListImages and apiListImagesFollowed; the list is null on failure.
   */
  public interface ListImagesOnCompletionListener {
    
    void onCompletion(boolean status, ArrayList<InsoliteImage> result);
  }

  /**
   * Callback for apiListComments; the list is null on failure.
   */
  public interface ListCommentsOnCompletionListener {
    
    void onCompletion(boolean status, ArrayList<InsoliteComment> result);
  }

  /**
   * Generic callback whose result type depends on the call: an InsoliteLogin, InsoliteUser or
   * InsoliteImage, an Integer error code or new ID, a Boolean, an ImgMessage, a list, or null.
   * Callers must know which call they made before casting.
   */
  public interface ApiOnCompletionListener {
   
    void onCompletion(boolean status, Object result);
  }
}
