package com.torlano.funny.model;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import com.torlano.funny.R;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.objects.InsoliteLogin;
import com.torlano.funny.objects.InsoliteUser;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {

    private String apiServer;
    private String secureServer;

    public InsoliteLogin me = null;
    public Context appContext;

    public interface ApiOnCompletionListener {
        void onCompletion(boolean success,Object obj);
    }

    public interface ListUsersOnCompletionListener {
        void onCompletion(boolean success,ArrayList<InsoliteUser> listUsers);
    }

    public void apiInfoImage(final int idImage, final ApiOnCompletionListener listener) {
        List<android.util.Pair<String, String>> pairs = new ArrayList<android.util.Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_image", "" + idImage));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "info_image.php");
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

    public void apiSignup(String email, String pass, String fullName, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("uuid", getDeviceUid()));
        pairs.add(new Pair<String, String>("email", email));
        pairs.add(new Pair<String, String>("password", md5(pass + appContext.getPackageName())));
        pairs.add(new Pair<String, String>("full_name", fullName));
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(secureServer + "signup.php");
        re.setNameValuePairs(pairs);
        re.setMethod("POST");
        re.setName("apiSignup");

        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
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
                        saveUserEmailToSharedPreferences(me.getEmail());
                        if (listener != null) {
                            listener.onCompletion(true, me);
                        }

                        Intent i = new Intent("BROADCAST_LOGIN_LOGOUT");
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

    public void apiResetPassword(String email, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("email", email));
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "reset_password.php");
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
    
    public void apiChangePassword(String oldPass, String newPass, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }
        
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("password", md5(oldPass + appContext.getPackageName())));
        pairs.add(new Pair<String, String>("new_pass", md5(newPass + appContext.getPackageName())));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(secureServer + "change_password.php");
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

    public void apiChangeEmail(String email, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("email", email));
        pairs.add(new Pair<String, String>("token_api", me.getTokenApi()));
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(secureServer + "change_email.php");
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
                    if (errorCode != 0) {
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
    
    public void apiValidateEmail(String code, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("code", code));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "validate_email.php");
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
                    if (errorCode != 0) {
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

    public void apiRequestCodeEmail(final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
        pairs.add(new Pair<String, String>("language", appContext.getString(R.string.current_language)));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "request_code_email.php");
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
    
    public void apiFollow(int idFollow, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser())); // me
        pairs.add(new Pair<String, String>("id_follow", "" + idFollow)); // person I wanna follow

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "follow.php");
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
    
    public void apiUnfollow(int idFollow, final ApiOnCompletionListener listener) {
        if (me == null) {
            if (listener != null) listener.onCompletion(false, null);
            return;
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + me.getIdUser())); // me
        pairs.add(new Pair<String, String>("id_follow", "" + idFollow)); // person I wanna unfollow

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "unfollow.php");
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

    public void apiListFollowed(final int idUser,final ListUsersOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + idUser)); // the target user

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "list_followed.php");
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

    public void apiListFollowers(final int idUser,final ListUsersOnCompletionListener listener) {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        pairs.add(new Pair<String, String>("app_version", getAppVersion()));
        pairs.add(new Pair<String, String>("sys_os", "2"));
        pairs.add(new Pair<String, String>("id_user", "" + idUser)); // the target user

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl(apiServer + "list_followers.php");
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
}
