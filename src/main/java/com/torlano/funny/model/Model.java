package com.torlano.funny.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.FirebaseApp;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.objects.InsoliteCategory;
import com.torlano.funny.objects.InsoliteComment;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.objects.InsoliteLogin;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {

  private static final String PREF_DEVICE_MODEL = "insolite_device_model";
  private static final String PREF_DEVICE_ID = "deviceID";
  private static Model model;

  private String apiServer;
  private String secureServer;
  private String imgServer;
  private String device_uid;
  private String admobId;
  private String interstitialId;
  private String mediationId;
  private String rewardId;
  private String lastVersion;
  private String app_version;
  private SimpleDateFormat longOutputDateFormatter;
  private SimpleDateFormat shortOutputDateFormatter;
  private SimpleDateFormat inputDateFormatter;
  private int nbActivities;
  private long lastStart;
  public Context appContext;
  public InsoliteLogin me = null;
  public AppInterface app;
  public int unread;
  public WeakReference<Activity> lastActivity;

  private Model() {
  }

  public static Model getModel(Context appContext) {

    if (model == null) {
      model = new Model();
      model.appContext = appContext.getApplicationContext();

      try {
        Class staticClass = Class.forName(model.appContext.getPackageName() + ".App");
        Object staticCreator = staticClass.newInstance();

        model.app = (AppInterface) staticCreator;

      } catch (Exception e) {
        //ignore
      }

      model.load();
    }
    return model;
  }

  public static Model getModel() {
    return model;
  }

  public static Model getInstance() {
    return model;
  }

  private void load() {
    byte[] data = Base64.decode("aHR0cDovL2FwaS5pbnNvbGl0ZS5iYWJkcmVhbXMuY29tL2FwaS9pbnNvbGl0ZS8=", Base64.DEFAULT);
    apiServer = new String(data);

    data = Base64.decode("aHR0cHM6Ly9hcGkuaW5zb2xpdGUuYmFiZHJlYW1zLmNvbS9hcGkvaW5zb2xpdGUv", Base64.DEFAULT);
    secureServer = new String(data);

    data = Base64.decode("aHR0cDovL2ltZy5pbnNvbGl0ZS5iYWJkcmVhbXMuY29tL2FwaS9pbnNvbGl0ZS8=", Base64.DEFAULT);
    imgServer = new String(data);

    nbActivities = 0;
    lastStart = 0;

    InsoliteLoginFromInternalJSONObject();

    admobId = app.getAdmobId();
    interstitialId = app.getInterstitialId();
    mediationId = app.getMediationId();
    rewardId = app.getRewardId();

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

  private void start() {
    long time = new Date().getTime();
    if (lastStart == 0 || Math.abs(time - lastStart) >= 2 * 60 * 1000) {
      apiUpdateDevice();
      if (me != null) {
        apiRelogin();

        if (me.getIdFb().length() > 0) {
          reloginFb();
        } else if (me.getIdGp().length() > 0) {
          reloginGp();
        }

      }
      registerPush();
    }
    lastStart = time;
  }

  private void stop() {
    lastStart = new Date().getTime();
    setAppBadge(appContext, unread);
  }

  public void startActivity(Activity activity) {
    lastActivity = new WeakReference<Activity>(activity);
    nbActivities++;

    if (nbActivities == 1) {
      start();
    }
  }

  public void stopActivity(Activity activity) {
    nbActivities--;
    if (nbActivities <= 0) {
      stop();
      nbActivities = 0;
      lastActivity = null;
    }
  }

  public void resumeActivity(Activity activity) {
    if (lastActivity != null && lastActivity.get() != activity) {
      lastActivity = new WeakReference<Activity>(activity);
    }
  }

  public boolean isAppInForeground() {
    return nbActivities > 0;
  }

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

  public long getLastStart() {
    return this.lastStart;
  }

  public void reloginFb() {

    new AccessTokenTracker() {
      @Override
      protected void onCurrentAccessTokenChanged(
        AccessToken oldAccessToken,
        final AccessToken currentAccessToken) {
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

  public void reloginGp() {
    GoogleSignIn.getLastSignedInAccount(appContext);
  }

  public void apiCountUnread(final ApiOnCompletionListener listener) {
    if (me == null) {
      if (listener != null) {
        listener.onCompletion(false, null);
      }
      return;
    }

    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
    nameValuePairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(apiServer + "count_unread.php");
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiCountUnread");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      boolean isUnread = false;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

          try {
            JSONObject jsonObj = new JSONObject(body);

            if (jsonObj.isNull("status")
              || !jsonObj.optString("status").equals("OK")
              || jsonObj.isNull("nb_unread")
            ) {
              return;
            }

            unread = jsonObj.optInt("nb_unread");

            isUnread = true;
          } catch (JSONException e) {
          }
        }
      }

      @Override
      public void onCompletion(boolean completed, String body) {
        if (completed && isUnread) {
          if (listener != null) {
            listener.onCompletion(true, isUnread);
          }
          final Intent intentUpdateMainUI = new Intent("BROADCAST_COUNT_UNREAD_CHANGED");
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


  public void apiListCategories(final ListCategoriesOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(apiServer + "list_categories.php");
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiListCategories");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      ArrayList<InsoliteCategory> resultList = null;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

          resultList = getCategoriesFromJson(body);

          if (resultList != null) {
            saveToCache(body, "listCategories");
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

  public ArrayList<InsoliteCategory> getCategoriesFromJson(String jsonString) {

    try {
      JSONObject jsonObj = new JSONObject(jsonString);

      if (jsonObj.isNull("status")
        || !jsonObj.optString("status").equals("OK")
        || jsonObj.isNull("categories")
      ) {
        return null;
      }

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

  public ArrayList<InsoliteCategory> getCategoriesFromCache() {
    String cache = loadFromCache("listCategories");
    if (cache != null) {
      ArrayList<InsoliteCategory> categories = getCategoriesFromJson(cache);
      Collections.sort(categories);
      return categories;
    }
    return null;
  }

  public boolean isCacheCategoriesOld() {
    return isCacheOld("listCategories");
  }

  public void apiListImages(final String catego, final String param, final ListImagesOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
    nameValuePairs.add(new Pair<String, String>("catego", catego));
    nameValuePairs.add(new Pair<String, String>("param", param));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(apiServer + "list_images.php");
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiListImages");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      ArrayList<InsoliteImage> resultList = null;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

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

  public String getImageURL(InsoliteImage image) {
    return imgServer + "images/" + image.getFileName();
  }

  public String getMessageImageURLFromFileName(String fileName) {

    return apiServer + "user_img/" + fileName;
  }

  public ArrayList<InsoliteImage> getImagesFromCache(String catego, String param) {
    String cache = loadFromCache("listImages_" + catego + "_" + param);
    if (cache != null) {
      ArrayList<InsoliteImage> images = getImagesFromJson(cache);
      return images;
    }
    return null;
  }

  public boolean isCacheImagesOld(String catego, String param) {
    return isCacheOld("listImages_" + catego + "_" + param);
  }

  public void apiListComments(final int idImage, final ListCommentsOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
    nameValuePairs.add(new Pair<String, String>("id_image", "" + idImage));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(apiServer + "list_comments.php");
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
          JSONObject catObject = array.optJSONObject(i);
          InsoliteComment cat = InsoliteComment.fromJSONObject(catObject);
          if (cat != null) {
            result.add(cat);
          }
        }

        return result;
      }
    } catch (JSONException e) {
    }

    return null;
  }

  public ArrayList<InsoliteComment> getCommentsFromCache(int idImage) {
    String cache = loadFromCache("listComments_" + idImage);
    if (cache != null) {
      ArrayList<InsoliteComment> images = getCommentsFromJson(cache);
      return images;
    }
    return null;
  }

  public void apiLogin(String email, String password, final ApiOnCompletionListener listener) {
    List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

    nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
    nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
    nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
    nameValuePairs.add(new Pair<String, String>("email", email));
    nameValuePairs.add(new Pair<String, String>("password", md5(password + appContext.getPackageName())));
    nameValuePairs.add(new Pair<String, String>("uuid", getDeviceUid()));

    RemoteExecutor remoteExecutor = new RemoteExecutor();
    remoteExecutor.setUrl(secureServer + "login.php");
    remoteExecutor.setNameValuePairs(nameValuePairs);
    remoteExecutor.setMethod("POST");
    remoteExecutor.setName("apiLogin");
    remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

      InsoliteLogin insoliteLogin = null;

      @Override
      public void onAsyncCompletion(boolean completed, String body) {

        if (completed) {

          insoliteLogin = getUserLoginFromJson(body);
        }
      }

      @Override
      public void onCompletion(boolean completed, String body) {
        if (completed && insoliteLogin != null) {


          me = insoliteLogin;
          saveMeToInternalStorage();
          saveUserEmailToSharedPreferences(insoliteLogin.getEmail());

          if (listener != null) {
            listener.onCompletion(true, insoliteLogin);
          }
          final Intent intentUpdateMainUI = new Intent("BROADCAST_LOGIN_LOGOUT");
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

    LoginManager.getInstance().logInWithReadPermissions(
      fragment,
      Arrays.asList("public_profile", "email"));
  }

  private void apiFaceBookLogin(JSONObject insoliteLogin, AccessToken token, final ApiOnCompletionListener listener) {
    if (insoliteLogin != null && token != null) {

      String id_fb = insoliteLogin.optString("id", "");
      String full_name = insoliteLogin.optString("name", "");
      String email = insoliteLogin.optString("email", "");
      String link_fb = insoliteLogin.optString("link", "");
      String gender = "male".equals(insoliteLogin.optString("gender", "")) ? "M" : (
        "female".equals(insoliteLogin.optString("gender", "")) ? "F" : ""
      );
      String birthday = insoliteLogin.optString("birthday", "");

      if (birthday.length() > 0) {
        // reverse the order of the three date parts
        String[] split = birthday.split("/");
        if (split.length == 3) {
          birthday = split[2] + "-" + split[1] + "-" + split[0];
        } else {
          birthday = "";
        }
      }


      List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();

      nameValuePairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
      nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
      nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
      nameValuePairs.add(new Pair<String, String>("uuid", getDeviceUid()));

      nameValuePairs.add(new Pair<String, String>("id_fb", id_fb));
      nameValuePairs.add(new Pair<String, String>("full_name", full_name));
      nameValuePairs.add(new Pair<String, String>("gender", gender));
      nameValuePairs.add(new Pair<String, String>("username_fb", ""));
      nameValuePairs.add(new Pair<String, String>("email_fb", email));
      nameValuePairs.add(new Pair<String, String>("link_fb", link_fb));
      nameValuePairs.add(new Pair<String, String>("birth", birthday));

      RemoteExecutor remoteExecutor = new RemoteExecutor();
      remoteExecutor.setUrl(secureServer + "login.php");
      remoteExecutor.setNameValuePairs(nameValuePairs);
      remoteExecutor.setMethod("POST");
      remoteExecutor.setName("apiFaceBookLogin");
      remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

        InsoliteLogin insoliteLogin = null;

        @Override
        public void onAsyncCompletion(boolean completed, String body) {

          if (completed) {

            insoliteLogin = getUserLoginFromJson(body);
          }
        }

        @Override
        public void onCompletion(boolean completed, String body) {
          if (completed && insoliteLogin != null) {


            me = insoliteLogin;
            saveMeToInternalStorage();

            if (listener != null) {
              listener.onCompletion(true, insoliteLogin);
            }
            final Intent intentUpdateMainUI = new Intent("BROADCAST_LOGIN_LOGOUT");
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

  
  public interface ListCategoriesOnCompletionListener {
    
    void onCompletion(boolean status, ArrayList<InsoliteCategory> result);
  }


  public interface ListImagesOnCompletionListener {
    
    void onCompletion(boolean status, ArrayList<InsoliteImage> result);
  }

  public interface ListCommentsOnCompletionListener {
    
    void onCompletion(boolean status, ArrayList<InsoliteComment> result);
  }

  public interface ApiOnCompletionListener {
   
    void onCompletion(boolean status, Object result);
  }
}
