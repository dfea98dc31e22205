package com.torlano.funny.model;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;
import com.torlano.funny.R;
import com.torlano.funny.objects.InsoliteContactMessage;
import com.torlano.funny.objects.InsoliteLogin;
import com.torlano.funny.objects.InsoliteUser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {
    public Context appContext;
    public InsoliteLogin me = null;

    //API servers
    private String apiServer;
    private String secureServer;

    private SimpleDateFormat inputDateFormatter = null;
    private SimpleDateFormat longOutputDateFormatter = null;
    private SimpleDateFormat shortOutputDateFormatter = null;

    /**
     * The formatters are built lazily and reused; SimpleDateFormat is not thread-safe, so they
     * should only be used from one thread at a time.
     */
    private SimpleDateFormat getInputDateFormatter() {
        if (inputDateFormatter == null) {
            // Server dates are parsed as UTC with the US locale so digits and parsing do not
            // depend on the device language.
            inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            inputDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return inputDateFormatter;
    }

    private SimpleDateFormat getLongOutputDateFormatter() {
        if (longOutputDateFormatter == null) {
            Locale locale = Locale.US;
            // The output locale follows the app's current_language string: French, Moroccan
            // Arabic, otherwise US. It is fixed when first built, so a later language change is
            // not picked up.
            if ("fr".equals(appContext.getString(R.string.current_language))) {
                locale = Locale.FRANCE;
            } else if ("ar".equals(appContext.getString(R.string.current_language))) {
                locale = new Locale("ar", "MA");
            }

            longOutputDateFormatter = new SimpleDateFormat(appContext.getString(R.string.date_format), locale);
            // Output is shown in the device time zone, unlike the UTC input.
            longOutputDateFormatter.setTimeZone(TimeZone.getDefault());
        }

        return longOutputDateFormatter;
    }

    private SimpleDateFormat getShortOutputDateFormatter() {
        if (shortOutputDateFormatter == null) {
            shortOutputDateFormatter = new SimpleDateFormat(appContext.getString(R.string.chat_message_date_format), Locale.US);
            shortOutputDateFormatter.setTimeZone(TimeZone.getDefault());
        }

        return shortOutputDateFormatter;
    }

    public interface ApiOnCompletionListener {
        public void onCompletion(boolean success, Object object);
    }

    public ArrayList<InsoliteContactMessage> getContactsMessageFromCache(int idUserReceiver) {
        if (me != null) {
            // The cache key joins both user ids, for example user 12 talking to 40 gives
            // "listMessage_12_with_40"; deleteContactsMessageFromCache must build the same key.
            String jsonResponse = loadFromCache("listMessage_" + me.getIdUser() + "_with_" + idUserReceiver);
            if (jsonResponse != null) {
                return getContactsMessageFromJson(jsonResponse);
            }
        }

        return null;
    }

    public void deleteContactsMessageFromCache(int idUserReceiver) {
        if (me != null) {
            deleteFromCache("listMessage_" + me.getIdUser() + "_with_" + idUserReceiver);
        }
    }

    /**
     * Unlike the other calls, this one uses secureServer, takes the sender id from the caller
     * instead of me, and sends even when nobody is logged in.
     */
    public void apiSendMessageTxt(final int idFrom, final int idTo, String text, final ApiOnCompletionListener listener) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("id_from", "" + idFrom));
        params.add(new Pair<String, String>("id_to", "" + idTo));
        params.add(new Pair<String, String>("text", text));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl(secureServer + "send_message_txt.php");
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
                    // Result order: a server error code wins, then a non-zero message id counts as
                    // success, and a reply with neither is reported as failure with null.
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

    public class ImgMessage {
        public int id;
        public String text;
    }

    /**
     * Returns (true, ImgMessage) on success, (false, code) on a server error, and (false, null)
     * otherwise; with no logged-in user or a null bitmap the listener is called at once without a
     * request.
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
                    String line = null;
                    HttpURLConnection conn = null;

                    try {
                        // The boundary embeds the current time so it is unlikely to appear inside
                        // the JPEG bytes; it must match the value sent in the Content-Type header
                        // and each part delimiter below.
                        String boundary = "===*=" + System.currentTimeMillis() + "===*=";
                        URL url = new URL(apiServer + "send_message_img.php");
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        conn.setRequestProperty("Connection", "close");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                        // Every text part follows the same layout: delimiter line,
                        // Content-Disposition, Content-Type, blank line, value, CRLF. writeBytes
                        // keeps only the low byte of each char, so the values must stay ASCII even
                        // though the header declares UTF-8.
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
                        request.writeBytes("2");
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
                        request.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"file.jpg\"\r\n");
                        request.writeBytes("Content-Type: image/jpeg\r\n");
                        request.writeBytes("\r\n");

                        // The bitmap is compressed in memory at quality 80 before writing, so the
                        // whole JPEG is held as one byte array while uploading.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] byteArray = stream.toByteArray();
                        request.write(byteArray);

                        request.writeBytes("\r\n");
                        // The closing delimiter carries a trailing "--"; without it the server may
                        // treat the body as truncated.
                        request.writeBytes("--" + boundary + "--" + "\r\n");
                        request.flush();

                        // Reading the response code is what actually sends the request and waits
                        // for the server. Any status other than 200 leaves ok false, and the
                        // listener gets (false, null).
                        int responseCode = conn.getResponseCode();
                        conn.getResponseMessage();
                        if (responseCode == 200) {
                            BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                            InputStreamReader inputReader = new InputStreamReader(input, "UTF-8");

                            int itemRead = 0;
                            char itemBuffer[] = new char[8192];
                            long tmpSize = 0;
                            StringBuffer bufferReader = new StringBuffer();
                            // The size counted here is in chars, not bytes, so the limit of
                            // 1048576 applies to decoded characters (1024 * 1024).
                            while ((itemRead = inputReader.read(itemBuffer)) > 0) {
                                tmpSize += itemRead;
                                // give up on responses larger than 1 MB
                                if (tmpSize > 1048576) {
                                    inputReader.close();
                                    conn.disconnect();
                                    return null;
                                }
                                bufferReader.append(itemBuffer, 0, itemRead);
                            }
                            inputReader.close();
                            line = bufferReader.toString();

                            if (line != null) {
                                try {
                                    JSONObject jObject = new JSONObject(line);

                                    // ok means only that the server returned a status; with status
                                    // OK, message is set, with ERR, errorCode is set, and any
                                    // other status leaves both empty, which ends as (false, null).
                                    if (!jObject.isNull("status")) {
                                        ok = true;
                                        if (jObject.optString("status").equals("OK")) {
                                            message = new ImgMessage();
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

                        // This line is reached only when no exception was thrown and the size
                        // limit did not trigger; in the other cases the stream is left to
                        // conn.disconnect in the finally block.
                        request.close();
                    } catch (Exception e) {
                    } finally {
                        // If new URL or openConnection throws, conn is still null here and this
                        // call throws a NullPointerException out of doInBackground.
                        conn.disconnect();
                    }

                    return line;
                }

                @Override
                protected void onPostExecute(String jsonResponse) {
                    // onPostExecute runs on the main thread, so the listener is always called
                    // there; the fields it reads were set by doInBackground, which runs before it.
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

    public void apiAddBlockedUser(int idBlockedUser, final ApiOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", "2"));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
            params.add(new Pair<String, String>("id_blocked", "" + idBlockedUser));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + "add_blocked_user.php");
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiAddBlockedUser");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                int errorCode = 0;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        try {
                            JSONObject jObject = new JSONObject(jsonResponse);

                            if (!jObject.isNull("status")) {
                                if (jObject.optString("status").equals("ERR")) {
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
                        // Success is reported as (true, true), so callers get a Boolean, while on
                        // server error they get the Integer code.
                        if (errorCode != 0) {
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

    public void apiDeleteBlockedUser(int idBlockedUser, final ApiOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", "2"));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
            params.add(new Pair<String, String>("id_blocked", "" + idBlockedUser));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + "delete_blocked_user.php");
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiDeleteBlockedUser");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                int errorCode = 0;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        try {
                            JSONObject jObject = new JSONObject(jsonResponse);

                            if (!jObject.isNull("status")) {
                                if (jObject.optString("status").equals("ERR")) {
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

    public interface ListUsersOnCompletionListener {
        public void onCompletion(boolean success, ArrayList<InsoliteUser> list);
    }

    public void apiListBlockedUsers(final ListUsersOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", "2"));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + "list_blocked_users.php");
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiListBlockedUsers");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                ArrayList<InsoliteUser> resultList = null;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    // The raw reply is cached only when it parses into a list, so a bad reply
                    // never overwrites the previously cached list.
                    if (success) { //AsyncTask execution was successful
                        resultList = getBlockedUsersFromJson(jsonResponse);
                        if (resultList != null) {
                            if (me != null) {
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
     * Returns null unless status is OK and users is an array; entries that fail to convert are
     * skipped, so an empty list is a valid result.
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

    public ArrayList<InsoliteUser> getBlockedUsersFromCache() {
        if (me != null) {
            String jsonResponse = loadFromCache("list_blocked_users_" + me.getIdUser());
            if (jsonResponse != null) {
                return getBlockedUsersFromJson(jsonResponse);
            }
        }
        return null;
    }

    public void apiDeleteContact(final int idContact, final ApiOnCompletionListener listener) {
        if (me != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
            params.add(new Pair<String, String>("app_version", getAppVersion()));
            params.add(new Pair<String, String>("sys_os", "2"));
            params.add(new Pair<String, String>("id_user", "" + me.getIdUser()));
            params.add(new Pair<String, String>("id_contact", "" + idContact));

            RemoteExecutor remoteExecutor = new RemoteExecutor();
            remoteExecutor.setUrl(apiServer + "delete_contact.php");
            remoteExecutor.setNameValuePairs(params);
            remoteExecutor.setMethod("POST");
            remoteExecutor.setName("apiDeleteContact");
            remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
                int errorCode = 0;

                @Override
                public void onAsyncCompletion(boolean success, String jsonResponse) {
                    if (success) { //AsyncTask execution was successful
                        try {
                            JSONObject jObject = new JSONObject(jsonResponse);

                            if (!jObject.isNull("status")) {
                                if (jObject.optString("status").equals("ERR")) {
                                    errorCode = jObject.optInt("code");
                                } else if (jObject.optString("status").equals("OK")) {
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
                        if (errorCode != 0) {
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
     * With no logged-in user the cache is always treated as old, so callers reload.
     */
    public boolean isCacheImagesOld() {
        if (me != null) {
            return isCacheOld("listImages_" + me.getIdUser());
        } else {
            return true;
        }
    }

    /**
     * Write failures are ignored; a partial file may remain if writing stops midway. FileWriter
     * uses the platform default charset.
     */
    public void saveToCache(String stringToSave, String fileName) {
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

    public String loadFromCache(String fileName) {
        String CACHE_DIR_NAME = appContext.getCacheDir().getPath();

        return loadFromFile(CACHE_DIR_NAME + "/" + fileName);
    }

    /**
     * The result of delete is ignored, so deleting a missing file is not an error.
     */
    public void deleteFromCache(String fileName) {
        File cacheDir = appContext.getCacheDir();
        File file = new File(cacheDir, fileName);
        file.delete();
    }

    /**
     * A file counts as old after 10 minutes (10 * 60 * 1000 = 600000 ms). The absolute value also
     * makes a timestamp in the future count as old once it is more than ten minutes ahead; a
     * missing file is always old.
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
}
