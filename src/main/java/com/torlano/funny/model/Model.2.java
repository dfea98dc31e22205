package com.torlano.funny.model;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torlano.funny.objects.InsoliteLogin;
import com.torlano.funny.objects.InsoliteUser;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {
    public InsoliteLogin me = null;
    public int unread;
    private String apiServer;
    private String secureServer;
    public Context appContext;

    public interface ApiOnCompletionListener {
        void onCompletion(boolean success, Object data);
    }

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
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("uuid", getDeviceUid()));
        args.add(new Pair<>("id_gp", idGooglePlus));
        args.add(new Pair<>("full_name", fullName));
        args.add(new Pair<>("gender", ""));
        args.add(new Pair<>("email_gp", email));
        args.add(new Pair<>("link_gp", link));
        args.add(new Pair<>("birth", ""));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + "login.php");
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiGooglePlusLogin");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteLogin insoliteLogin = null;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess) insoliteLogin = getUserLoginFromJson(json);
            }

            @Override
            public void onCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess && insoliteLogin != null) {
                    me = insoliteLogin;
                    saveMeToInternalStorage();
                    if (listener != null) listener.onCompletion(true, insoliteLogin);
                    Intent intent = new Intent("BROADCAST_LOGIN_LOGOUT");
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

    public static InsoliteLogin getUserLoginFromJson(String json) {
        if (json != null) {
            try {
                JSONObject root = new JSONObject(json);
                if (root.isNull("status")) return null;
                String status = root.optString("status");
                if (status.equals("OK")) {
                    InsoliteLogin insoliteLogin = null;
                    if (!root.isNull("user")) {
                        JSONArray followArray = root.optJSONArray("follow");
                        JSONArray likesArray = root.optJSONArray("likes");
                        insoliteLogin = InsoliteLogin.fromJSONObject((JSONObject) root.opt("user"), followArray, likesArray);
                    }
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

    public boolean isImageLiked(int idImage) {
        if (me == null || me.getImagesLiked() == null) return false;
        for (int i = 0; i < me.getImagesLiked().size(); i++) {
            if (idImage == me.getImagesLiked().get(i)) {
                return true;
            }
        }
        return false;
    }

    public void addImageLiked(int idImage) {
        if (me == null || isImageLiked(idImage)) return;
        if (me.getImagesLiked() == null) me.setImagesLiked(new ArrayList<Integer>());
        me.getImagesLiked().add(idImage);
        saveMeToInternalStorage();
    }

    public boolean isImageDisliked(int idImage) {
        if (me == null || me.getImagesDisliked() == null) return false;
        for (int i = 0; i < me.getImagesDisliked().size(); i++) {
            if (idImage == me.getImagesDisliked().get(i)) {
                return true;
            }
        }
        return false;
    }

    public void addImageDisliked(int idImage) {
        if (me == null || isImageDisliked(idImage)) return;
        if (me.getImagesDisliked() == null) me.setImagesDisliked(new ArrayList<Integer>());
        me.getImagesDisliked().add(idImage);
        saveMeToInternalStorage();
    }

    public void apiRelogin() {
        if (me == null) return;

        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_user", "" + me.getIdUser()));
        args.add(new Pair<>("token_api", me.getTokenApi()));
        args.add(new Pair<>("uuid", getDeviceUid()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + "relogin.php");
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
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("ERR")) {
                            if (!root.isNull("code")) {
                                code = root.optInt("code");
                            }
                        } else if (status.equals("OK")) {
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
                    me = null;
                    deleteUserFromInternalStorage();
                }
                Intent intent = new Intent("BROADCAST_LOGIN_LOGOUT");
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
            }
        });
        executor.execute();
    }

    public void logout() {
        if (me == null) return;

        if (me.getIdFb().length() > 0) {
            LoginManager.getInstance().logOut();
        } else if (me.getIdGp().length() > 0) {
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

        me = null;
        unread = 0;
        deleteUserFromInternalStorage();
        apiLogout();
        Intent intent = new Intent("BROADCAST_LOGIN_LOGOUT");
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
        Intent intentUnreadChanged = new Intent("BROADCAST_COUNT_UNREAD_CHANGED");
        intentUnreadChanged.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intentUnreadChanged);
    }

    private void apiLogout() {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("uuid", getDeviceUid()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + "logout.php");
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

    public void apiDeleteAccount(final ApiOnCompletionListener listener) {
        if (me == null) return;
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_user", "" + me.getIdUser()));
        args.add(new Pair<>("token_api", me.getTokenApi()));
        args.add(new Pair<>("uuid", getDeviceUid()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(secureServer + "delete_account.php");
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiDeleteAccount");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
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
                    logout();
                    if (listener != null) listener.onCompletion(true, null);
                } else {
                    if (listener != null) listener.onCompletion(false, null);
                }
            }
        });
        executor.execute();
    }

    public void apiAddComment(int idUser, int idImage, String text, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_image", "" + idImage));
        args.add(new Pair<>("text", text));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + "add_comment.php");
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiAddComment");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            int id_comment = 0, errorCode = 0;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
                if (downloadSuccess) {
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.isNull("status")) return;
                        String status = root.optString("status");
                        if (status.equals("OK")) {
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
                if (downloadSuccess && this.errorCode != 0) {
                    if (listener != null) {
                        listener.onCompletion(false, this.errorCode);
                    }
                } else if (downloadSuccess) {
                    if (listener != null) listener.onCompletion(true, id_comment);
                } else {
                    if (listener != null) listener.onCompletion(false, null);
                }
            }
        });
        executor.execute();
    }

    public void apiDeleteComment(int idComment, int idUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_comment", "" + idComment));
        args.add(new Pair<>("id_user", "" + idUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + "delete_comment.php");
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

    public void apiReportComment(int idComment, int idUser, int idImage, int idReportedUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_comment", "" + idComment));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_image", "" + idImage));
        args.add(new Pair<>("id_reported_user", "" + idReportedUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + "report_comment.php");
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

    public void apiReportUser(int idUser, int idReportedUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_reported_user", "" + idReportedUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + "report_user.php");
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

    public void apiReportImage(int idUser, int idImage, int idReportedUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_user", "" + idUser));
        args.add(new Pair<>("id_image", "" + idImage));
        args.add(new Pair<>("id_reported_user", "" + idReportedUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + "report_image.php");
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

    public void apiInfoUser(final int idUser, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> args = new ArrayList<>();
        args.add(new Pair<>("app_identifier", appContext.getPackageName()));
        args.add(new Pair<>("app_version", getAppVersion()));
        args.add(new Pair<>("sys_os", "2"));
        args.add(new Pair<>("id_user", "" + idUser));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl(apiServer + "info_user.php");
        executor.setNameValuePairs(args);
        executor.setMethod("POST");
        executor.setName("apiInfoUser");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            InsoliteUser user = null;

            @Override
            public void onAsyncCompletion(boolean downloadSuccess, String json) {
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

}
