/*
 * Serves the app's HTTP calls from in-memory maps and lets tests set up and read the same state
 * through synchronized Java methods. An HTTP exchange runs on a daemon pool thread: handle sends
 * picture GETs to the stored bytes, and sends each POST to "<name>.php" through parse and call,
 * which picks the endpoint method. The map lookup and endpoint work run under the server's own
 * lock, so HTTP and the Java API never change the maps at the same time. One seq counter gives ids
 * to users, categories, images, comments, messages and wall posts, so those ids never collide with
 * each other; walls take the id their caller gives. start must run before getUrl or stop.
 */
package com.torlano.funny.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own HTTP server (the PHP endpoints named in model/G.java): data in memory,
 * loopback only, for tests and the start command. One URL serves as apiServer, secureServer and
 * imgServer: endpoints are "<name>.php", pictures are GET "images/", "icones/", "icon160/",
 * "icon180/", "icon320/" or "user_img/" + file name (one stored JPEG serves every size).
 * Replies follow what the app parses: status "OK"/"ERR" with a non-zero "code", no JSON null, flags 1/0,
 * dates "yyyy-MM-dd HH:mm:ss" UTC. The Java API puts in what an administrator makes (categories,
 * accepted images, walls, restrictions) and reads what a real server would e-mail or store.
 */
public class InsoliteServer {

  /** Kinds of restriction an administrator sets on an account. */
  public static final String COMMENT = "comment", REPORT = "report", MESSAGE = "message", CHAT = "chat";

  static final String PACKAGE = "com.torlano.insolite";
  static final String NO_DATE = "0000-00-00 00:00:00";
  static final Set<String> PICTURE_DIRS = new HashSet<>(Arrays.asList("images", "icones", "icon160", "icon180", "icon320", "user_img"));

  static class User {
    int id;
    String email = "", password = "", token = "", code = "", fullName = "", gender = "", birth = "", city = "", country = "", about = "";
    String idFb = "", nameFb = "", idGp = "", nameGp = "", date = NO_DATE, lastSession = NO_DATE;
    boolean validated, deleted, moderator;
    Map<String, Long> restrictedUntil = new HashMap<>();
    Set<Integer> follows = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
    List<Long> commentTimes = new ArrayList<>();
  }

  static class Image {
    int id, idUser;
    String fileName, dateAdd, datePub = NO_DATE;
    boolean accepted, commentsClosed;
    Set<Integer> categories = new HashSet<>();
    Map<Integer, Integer> votes = new HashMap<>();
    List<Comment> comments = new ArrayList<>();
  }

  static class Category { int id; String catego, param; }

  static class Comment { int id, idImage, idUser; String text, date; }

  static class Message {
    int id, from, to, width, height;
    String type, text, date;
    boolean read;
    Set<Integer> hiddenFor = new HashSet<>();
  }

  static class Wall { int id; String name, categorie; boolean closed; List<Post> posts = new ArrayList<>(); }

  static class Post { int id, idUser; String fullName, text, date; }

  /** One request: its form fields and, for a multipart upload, the bytes of the "image" part. */
  static class Req {
    Map<String, String> p = new HashMap<>();
    byte[] image;

    String s(String key) {
      String v = p.get(key);
      return v == null ? "" : v;
    }

    int i(String key) {
      try {
        return Integer.parseInt(s(key).trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }
  }

  private final Map<Integer, User> users = new LinkedHashMap<>();
  private final Map<Integer, Image> images = new LinkedHashMap<>();
  private final List<Category> categories = new ArrayList<>();
  private final List<Message> messages = new ArrayList<>();
  private final Map<Integer, Wall> walls = new LinkedHashMap<>();
  private final Map<String, byte[]> files = new HashMap<>();
  private final Map<String, Map<String, String>> devices = new HashMap<>();
  private final Map<String, String> resetPasswords = new HashMap<>();
  private final List<Map<String, String>> reports = new ArrayList<>();
  private final Map<String, String> answers = new HashMap<>();
  private Map<String, String> lastDevice;
  private String lastPushToken;
  private int commentQuota = 50;
  private int seq = 0;
  private final SecureRandom random = new SecureRandom();
  private HttpServer http;
  private ExecutorService pool;

  // ---------------------------------------------------------------- life cycle

  public void start() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    http.createContext("/", this::handle);
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "insolite-server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  // ---------------------------------------------------------------- Java API (administrator side)

  /** Creates an e-mail account as signup would; the password is the plain one the user types. */
  public synchronized int addUser(String email, String password, String fullName, boolean validated) {
    User u = newUser();
    u.email = email;
    u.password = md5(password + PACKAGE);
    u.fullName = fullName;
    u.validated = validated;
    return u.id;
  }

  public synchronized void setModerator(int idUser, boolean moderator) {
    users.get(idUser).moderator = moderator;
  }

  /** Restriction of kind COMMENT, REPORT, MESSAGE or CHAT, for good (true) or lifted (false). */
  public synchronized void setRestricted(int idUser, String kind, boolean restricted) {
    if (restricted) {
      users.get(idUser).restrictedUntil.put(kind, Long.MAX_VALUE);
    } else {
      users.get(idUser).restrictedUntil.remove(kind);
    }
  }

  /** Temporary restriction of kind COMMENT, REPORT, MESSAGE or CHAT until the given epoch millis. */
  public synchronized void setRestrictedUntil(int idUser, String kind, long untilMillis) {
    users.get(idUser).restrictedUntil.put(kind, untilMillis);
  }

  /** Comments a user may write in 24 hours. */
  public synchronized void setCommentQuota(int perDay) {
    commentQuota = perDay;
  }

  /** A category as InsoliteCategory reads it; nb_images, id_image and file_name follow its accepted images. */
  public synchronized int addCategory(String catego, String param) {
    Category c = new Category();
    c.id = ++seq;
    c.catego = catego;
    c.param = param;
    categories.add(c);
    return c.id;
  }

  /** Stores the JPEG and adds a picture of idUser waiting for moderation, as an upload does. */
  public synchronized int addImage(int idUser, byte[] jpeg) {
    return newImage(idUser, jpeg).id;
  }

  /** Moderation accepts the image: it is published now and shown in the given categories. */
  public synchronized void acceptImage(int idImage, int... idCategories) {
    Image im = images.get(idImage);
    im.accepted = true;
    im.datePub = now();
    for (int c : idCategories) {
      im.categories.add(c);
    }
  }

  /** From now on the endpoint (e.g. "change_email") answers this body and does nothing, as a failing server does (an error page). */
  public synchronized void answer(String endpoint, String body) {
    answers.put(endpoint, body);
  }

  public synchronized void closeComments(int idImage) {
    images.get(idImage).commentsClosed = true;
  }

  /** Adds the wall, or changes its name, category and closed state when it exists. */
  public synchronized void addWall(int id, String name, String categorie, boolean closed) {
    Wall w = walls.get(id);
    if (w == null) {
      w = new Wall();
      w.id = id;
      walls.put(id, w);
    }
    w.name = name;
    w.categorie = categorie;
    w.closed = closed;
  }

  // ---------------------------------------------------------------- Java API (what arrived)

  /** The last validation code e-mailed to this address, or null. */
  public synchronized String validationCode(String email) {
    User u = byEmail(email);
    return u == null || u.code.isEmpty() ? null : u.code;
  }

  /** The last new password e-mailed by reset_password to this address, or null. */
  public synchronized String lastResetPassword(String email) {
    return resetPasswords.get(email.toLowerCase(Locale.US));
  }

  /** The fields of the last update_device. */
  public synchronized Map<String, String> lastDevice() {
    return lastDevice;
  }

  /** The last token sent by update_token. */
  public synchronized String lastPushToken() {
    return lastPushToken;
  }

  /** What is known of a device: update_device fields, "token", "dev", and "id_user" (0 after logout). */
  public synchronized Map<String, String> device(String uuid) {
    return devices.get(uuid);
  }

  /** Every report, with "kind" (comment, user, image, wall_message) and the ids sent. */
  public synchronized List<Map<String, String>> reports() {
    return new ArrayList<>(reports);
  }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath().substring(1);
      int slash = path.indexOf('/');
      if (slash > 0 && PICTURE_DIRS.contains(path.substring(0, slash))) {
        byte[] jpeg;
        synchronized (this) {
          jpeg = files.get(path.substring(slash + 1));
        }
        send(ex, jpeg == null ? 404 : 200, "image/jpeg", jpeg == null ? new byte[0] : jpeg);
        return;
      }
      JSONObject reply = null;
      String answer = null;
      if (path.endsWith(".php") && "POST".equals(ex.getRequestMethod())) {
        Req r = parse(ex);
        synchronized (this) {
          answer = answers.get(path.substring(0, path.length() - 4));
          reply = answer != null ? null : call(path.substring(0, path.length() - 4), r);
        }
      }
      if (answer != null) {
        send(ex, 200, "text/html; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
      } else if (reply == null) {
        send(ex, 404, "text/plain", new byte[0]);
      } else {
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (JSONException | RuntimeException e) {
      e.printStackTrace();
      send(ex, 500, "text/plain", new byte[0]);
    } finally {
      ex.close();
    }
  }

  /**
   * Every reply says "Connection: close", as HTTP/1.1 asks of a server that closes after the reply
   * (RemoteExecutor asks for it): without it the client kept the closed connection for a next
   * request, which then failed with "Connection reset" when two requests ran at once.
   */
  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.getResponseHeaders().set("Connection", "close");
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
  }

  /** Form fields of an urlencoded body, or the parts of a multipart one (the client's boundary is unquoted and holds '*'). */
  static Req parse(HttpExchange ex) throws IOException {
    Req r = new Req();
    byte[] body = ex.getRequestBody().readAllBytes();
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("multipart/form-data")) {
      String boundary = type.substring(type.indexOf("boundary=") + 9);
      if (boundary.indexOf(';') >= 0) {
        boundary = boundary.substring(0, boundary.indexOf(';'));
      }
      boundary = boundary.trim().replace("\"", "");
      String delimiter = "\r\n--" + boundary;
      String s = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
      int at = s.indexOf(delimiter);
      while (at >= 0) {
        int start = at + delimiter.length();
        if (s.startsWith("--", start)) {
          break;
        }
        int next = s.indexOf(delimiter, start);
        String part = s.substring(start, next < 0 ? s.length() : next);
        int headersEnd = part.indexOf("\r\n\r\n");
        if (headersEnd >= 0) {
          String headers = part.substring(0, headersEnd);
          String data = part.substring(headersEnd + 4);
          int n = headers.indexOf("name=\"");
          String name = n < 0 ? "" : headers.substring(n + 6, headers.indexOf('"', n + 6));
          if (headers.contains("filename=")) {
            r.image = data.getBytes(StandardCharsets.ISO_8859_1);
          } else {
            r.p.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
          }
        }
        at = next;
      }
    } else {
      for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          r.p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
    }
    return r;
  }

  private JSONObject call(String name, Req r) throws JSONException {
    switch (name) {
      case "signup": return signup(r);
      case "login": return login(r);
      case "relogin": return relogin(r);
      case "logout": return logout(r);
      case "delete_account": return deleteAccount(r);
      case "change_email": return changeEmail(r);
      case "change_password": return changePassword(r);
      case "validate_email": return validateEmail(r);
      case "request_code_email": return requestCodeEmail(r);
      case "reset_password": return resetPassword(r);
      case "update_user": return updateUser(r);
      case "update_device": return updateDevice(r);
      case "update_token": return updateToken(r);
      case "list_categories": return listCategories();
      case "list_images": return listImages(r);
      case "list_images_followed": return listImagesFollowed(r);
      case "info_image": return infoImage(r);
      case "info_user": return infoUser(r);
      case "add_like": return addLike(r);
      case "report_image": return reportImage(r);
      case "report_comment": return reportComment(r);
      case "report_user": return reportUser(r);
      case "report_wall_message": return reportWallMessage(r);
      case "list_comments": return listComments(r);
      case "add_comment": return addComment(r);
      case "delete_comment": return deleteComment(r);
      case "delete_image": return deleteImage(r);
      case "follow": return follow(r, true);
      case "unfollow": return follow(r, false);
      case "list_followers": return listFollowers(r);
      case "list_followed": return listFollowed(r);
      case "list_max_images": return listMaxImages();
      case "list_max_followers": return listMaxFollowers();
      case "list_last_connected": return listLastConnected();
      case "list_blocked_users": return listBlockedUsers(r);
      case "add_blocked_user": return block(r, true);
      case "delete_blocked_user": return block(r, false);
      case "list_contacts": return listContacts(r);
      case "list_messages": return listMessages(r);
      case "send_message_txt": return sendMessage(r, false);
      case "send_message_img": return sendMessage(r, true);
      case "send_image_on_profile": return sendImageOnProfile(r);
      case "delete_contact": return deleteContact(r);
      case "count_unread": return countUnread(r);
      case "wall_read": return wallRead(r);
      case "wall_write": return wallWrite(r);
      default: return null;
    }
  }

  // ---------------------------------------------------------------- account

  private JSONObject signup(Req r) throws JSONException {
    String email = r.s("email").trim();
    if (!isEmail(email) || r.s("password").isEmpty() || r.s("full_name").trim().isEmpty()) {
      return err(2);
    }
    if (byEmail(email) != null) {
      return err(1);
    }
    User u = newUser();
    u.email = email;
    u.password = r.s("password");
    u.fullName = r.s("full_name").trim();
    u.code = newCode();
    u.lastSession = now();
    bind(r.s("uuid"), u);
    return loginReply(u, false);
  }

  /** E-mail and password hash; or Facebook (id_fb) or Google (id_gp), which create the account when new. */
  private JSONObject login(Req r) throws JSONException {
    User u;
    if (!r.s("id_fb").isEmpty() || !r.s("id_gp").isEmpty()) {
      boolean fb = !r.s("id_fb").isEmpty();
      String id = fb ? r.s("id_fb") : r.s("id_gp");
      u = null;
      for (User x : users.values()) {
        if (id.equals(fb ? x.idFb : x.idGp)) {
          u = x;
        }
      }
      if (u == null) {
        u = newUser();
        u.fullName = r.s("full_name");
        u.gender = r.s("gender");
        u.validated = true;
        if (fb) {
          u.idFb = id;
          u.nameFb = r.s("full_name");
          u.email = r.s("email_fb");
          u.birth = facebookBirth(r.s("birth"));
        } else {
          u.idGp = id;
          u.nameGp = r.s("full_name");
          u.email = r.s("email_gp");
        }
      }
    } else {
      u = byEmail(r.s("email").trim());
      if (u == null || u.password.isEmpty()) {
        return err(1);
      }
      if (!u.password.equals(r.s("password"))) {
        return err(2);
      }
    }
    boolean reactivated = u.deleted;
    u.deleted = false;
    u.lastSession = now();
    bind(r.s("uuid"), u);
    return loginReply(u, reactivated);
  }

  private JSONObject relogin(Req r) throws JSONException {
    User u = authed(r);
    if (u == null) {
      return err(999);
    }
    u.lastSession = now();
    bind(r.s("uuid"), u);
    return loginReply(u, false);
  }

  private JSONObject logout(Req r) throws JSONException {
    Map<String, String> d = devices.get(r.s("uuid"));
    if (d != null) {
      d.put("id_user", "0");
    }
    return ok();
  }

  /** A soft delete: the next login restores the account and answers reactivated 1. */
  private JSONObject deleteAccount(Req r) throws JSONException {
    User u = authed(r);
    if (u == null) {
      return err(999);
    }
    u.deleted = true;
    return ok();
  }

  private JSONObject changeEmail(Req r) throws JSONException {
    User u = authed(r);
    if (u == null) {
      return err(999);
    }
    String email = r.s("email").trim();
    if (!isEmail(email)) {
      return err(2);
    }
    User other = byEmail(email);
    if (other != null && other != u) {
      return err(1);
    }
    u.email = email;
    u.validated = false;
    u.code = newCode();
    return ok("email", email);
  }

  private JSONObject changePassword(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null || u.deleted) {
      return err(2);
    }
    if (!u.password.equals(r.s("password"))) {
      return err(1);
    }
    u.password = r.s("new_pass");
    return ok();
  }

  private JSONObject validateEmail(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null) {
      return err(3);
    }
    if (u.validated) {
      return err(1);
    }
    if (u.code.isEmpty() || !u.code.equals(r.s("code").trim())) {
      return err(2);
    }
    u.validated = true;
    return ok();
  }

  private JSONObject requestCodeEmail(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null) {
      return err(1);
    }
    if (u.validated) {
      return err(2);
    }
    if (!isEmail(u.email)) {
      return err(3);
    }
    u.code = newCode();
    return ok();
  }

  /** E-mails a new password; the stored hash is the one the client makes of it. */
  private JSONObject resetPassword(Req r) throws JSONException {
    User u = byEmail(r.s("email").trim());
    if (u == null || u.password.isEmpty()) {
      return err(1);
    }
    String password = token().substring(0, 8);
    u.password = md5(password + (r.s("app_identifier").isEmpty() ? PACKAGE : r.s("app_identifier")));
    resetPasswords.put(u.email.toLowerCase(Locale.US), password);
    return ok();
  }

  private JSONObject updateUser(Req r) throws JSONException {
    User u = authed(r);
    if (u == null) {
      return err(999);
    }
    String value = r.s("value").trim();
    switch (r.s("key")) {
      case "full_name":
        String lower = value.toLowerCase(Locale.US);
        if (value.length() < 3 || lower.contains("admin") || lower.contains("moderat") || lower.contains("marocinsolite") || lower.contains("maroc insolite")) {
          return err(2);
        }
        for (User x : users.values()) {
          if (x != u && x.fullName.equalsIgnoreCase(value)) {
            return err(1);
          }
        }
        u.fullName = value;
        break;
      case "gender":
        if (!value.equals("M") && !value.equals("F")) {
          return err(3);
        }
        u.gender = value;
        break;
      case "birth":
        String[] ymd = value.split("-");
        try {
          u.birth = String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        } catch (RuntimeException e) {
          return err(3);
        }
        break;
      case "city":
        u.city = value;
        break;
      case "country":
        u.country = value;
        break;
      case "about":
        u.about = value;
        break;
      default:
        return err(3);
    }
    return ok();
  }

  private JSONObject updateDevice(Req r) throws JSONException {
    Map<String, String> d = devices.computeIfAbsent(r.s("uuid"), k -> new HashMap<>());
    d.putAll(r.p);
    lastDevice = new HashMap<>(r.p);
    return ok();
  }

  private JSONObject updateToken(Req r) throws JSONException {
    Map<String, String> d = devices.computeIfAbsent(r.s("uuid"), k -> new HashMap<>());
    d.put("token", r.s("token"));
    d.put("dev", r.s("dev"));
    lastPushToken = r.s("token");
    return ok();
  }

  // ---------------------------------------------------------------- images

  private JSONObject listCategories() throws JSONException {
    JSONArray a = new JSONArray();
    for (Category c : categories) {
      List<Image> in = published(im -> im.categories.contains(c.id));
      Image latest = in.isEmpty() ? null : in.get(0);
      a.put(obj("id", c.id, "catego", c.catego, "param", c.param, "nb_images", in.size(),
        "id_image", latest == null ? 0 : latest.id, "file_name", latest == null ? "" : latest.fileName));
    }
    return ok("categories", a);
  }

  /** "rand" is the client's own category: 50 accepted images at random; "top" sorts by votes. */
  private JSONObject listImages(Req r) throws JSONException {
    String catego = r.s("catego"), param = r.s("param");
    List<Image> list;
    if (catego.equals("rand")) {
      list = published(im -> true);
      Collections.shuffle(list, random);
      list = list.subList(0, Math.min(50, list.size()));
    } else {
      Category cat = null;
      for (Category c : categories) {
        if (c.catego.equals(catego) && c.param.equals(param)) {
          cat = c;
        }
      }
      if (cat == null) {
        return err(1);
      }
      final int id = cat.id;
      list = published(im -> im.categories.contains(id));
      if (catego.equals("top")) {
        list.sort(Comparator.comparingInt((Image im) -> count(im, -1) - count(im, 1)));
      }
    }
    return imagesReply(list);
  }

  private JSONObject listImagesFollowed(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null) {
      return err(1);
    }
    return imagesReply(published(im -> u.follows.contains(im.idUser)));
  }

  private JSONObject infoImage(Req r) throws JSONException {
    Image im = images.get(r.i("id_image"));
    return im == null ? err(1) : ok("image", imageJson(im));
  }

  private JSONObject infoUser(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null || u.deleted) {
      return err(1);
    }
    JSONObject user = userJson(u);
    JSONArray a = new JSONArray();
    List<Image> own = new ArrayList<>();
    for (Image im : images.values()) {
      if (im.idUser == u.id) {
        own.add(0, im);
      }
    }
    for (Image im : own) {
      a.put(imageJson(im));
    }
    user.put("images", a);
    return ok("user", user);
  }

  /** One vote per user and image: +1 or -1, a new value replaces the old one. */
  private JSONObject addLike(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    Image im = images.get(r.i("id_image"));
    int v = r.i("value");
    if (u == null || im == null || (v != 1 && v != -1)) {
      return err(1);
    }
    im.votes.put(u.id, v);
    return ok();
  }

  private JSONObject sendImageOnProfile(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null || u.deleted) {
      return err(1);
    }
    if (r.image == null || r.image.length == 0) {
      return err(2);
    }
    newImage(u.id, r.image);
    return ok();
  }

  private JSONObject deleteImage(Req r) throws JSONException {
    Image im = images.get(r.i("id_image"));
    if (im == null || im.idUser != r.i("id_user")) {
      return err(1);
    }
    images.remove(im.id);
    return ok();
  }

  // ---------------------------------------------------------------- comments and reports

  private JSONObject listComments(Req r) throws JSONException {
    Image im = images.get(r.i("id_image"));
    if (im == null) {
      return err(1);
    }
    JSONArray a = new JSONArray();
    for (Comment c : im.comments) {
      User w = users.get(c.idUser);
      a.put(obj("id", c.id, "id_user", c.idUser, "date", c.date, "full_name", w.fullName, "text", c.text, "gender", w.gender));
    }
    return ok("comments", a);
  }

  /** Codes as AddCommentActivity shows them: 1/2 restricted, 3 quota, 4 image closed to comments, 5 forbidden character. */
  private JSONObject addComment(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    Image im = images.get(r.i("id_image"));
    String text = r.s("text").trim();
    if (u == null || text.isEmpty()) {
      return err(6);
    }
    int restricted = restriction(u, COMMENT);
    if (restricted != 0) {
      return err(restricted);
    }
    long day = System.currentTimeMillis() - 24L * 3600 * 1000;
    u.commentTimes.removeIf(t -> t < day);
    if (u.commentTimes.size() >= commentQuota) {
      return err(3);
    }
    if (im == null || !im.accepted || im.commentsClosed) {
      return err(4);
    }
    // Characters outside the BMP (most emoji) do not fit a 3-byte utf8 column.
    if (text.codePointCount(0, text.length()) != text.length()) {
      return err(5);
    }
    Comment c = new Comment();
    c.id = ++seq;
    c.idImage = im.id;
    c.idUser = u.id;
    c.text = text;
    c.date = now();
    im.comments.add(c);
    u.commentTimes.add(System.currentTimeMillis());
    return ok("id_comment", c.id);
  }

  private JSONObject deleteComment(Req r) throws JSONException {
    for (Image im : images.values()) {
      for (Comment c : im.comments) {
        if (c.id == r.i("id_comment")) {
          if (c.idUser != r.i("id_user")) {
            return err(1);
          }
          im.comments.remove(c);
          return ok();
        }
      }
    }
    return err(2);
  }

  /** 1/2: reporter restricted for good or for a while; 3: reporting oneself or one's own image or comment; 4: nothing to report. */
  private JSONObject report(Req r, String kind, boolean exists) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null) {
      return err(4);
    }
    int restricted = restriction(u, REPORT);
    if (restricted != 0) {
      return err(restricted);
    }
    if (u.id == r.i("id_reported_user")) {
      return err(3);
    }
    if (!exists) {
      return err(4);
    }
    Map<String, String> report = new HashMap<>(r.p);
    report.keySet().removeIf(k -> !k.startsWith("id_"));
    report.put("kind", kind);
    reports.add(report);
    return ok();
  }

  private JSONObject reportImage(Req r) throws JSONException {
    Image im = images.get(r.i("id_image"));
    return report(r, "image", im != null && im.idUser == r.i("id_reported_user"));
  }

  private JSONObject reportComment(Req r) throws JSONException {
    Image im = images.get(r.i("id_image"));
    boolean found = false;
    for (Comment c : im == null ? new ArrayList<Comment>() : im.comments) {
      found |= c.id == r.i("id_comment") && c.idUser == r.i("id_reported_user");
    }
    return report(r, "comment", found);
  }

  private JSONObject reportUser(Req r) throws JSONException {
    return report(r, "user", users.containsKey(r.i("id_reported_user")));
  }

  private JSONObject reportWallMessage(Req r) throws JSONException {
    Wall w = walls.get(r.i("id_wall"));
    boolean found = false;
    for (Post p : w == null ? new ArrayList<Post>() : w.posts) {
      found |= p.id == r.i("id_message") && p.idUser == r.i("id_reported_user");
    }
    return report(r, "wall_message", found);
  }

  // ---------------------------------------------------------------- members

  private JSONObject follow(Req r, boolean add) throws JSONException {
    User u = users.get(r.i("id_user"));
    User target = users.get(r.i("id_follow"));
    if (u == null || target == null || u == target) {
      return err(1);
    }
    if (add) {
      u.follows.add(target.id);
    } else {
      u.follows.remove(target.id);
    }
    return ok();
  }

  private JSONObject listFollowed(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    return u == null ? err(1) : usersReply(activeUsers(x -> u.follows.contains(x.id)), false);
  }

  private JSONObject listFollowers(Req r) throws JSONException {
    int id = r.i("id_user");
    return users.containsKey(id) ? usersReply(activeUsers(x -> x.follows.contains(id)), false) : err(1);
  }

  private JSONObject listMaxImages() throws JSONException {
    List<User> list = activeUsers(x -> nbImages(x) > 0);
    list.sort(Comparator.comparingInt((User x) -> -nbImages(x)));
    return usersReply(list.subList(0, Math.min(50, list.size())), false);
  }

  private JSONObject listMaxFollowers() throws JSONException {
    List<User> list = activeUsers(x -> nbFollowers(x) > 0);
    list.sort(Comparator.comparingInt((User x) -> -nbFollowers(x)));
    return usersReply(list.subList(0, Math.min(50, list.size())), false);
  }

  private JSONObject listLastConnected() throws JSONException {
    List<User> list = activeUsers(x -> !x.lastSession.equals(NO_DATE));
    list.sort(Comparator.comparing((User x) -> x.lastSession).reversed());
    return usersReply(list.subList(0, Math.min(50, list.size())), false);
  }

  private JSONObject listBlockedUsers(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    return u == null ? err(1) : usersReply(activeUsers(x -> u.blocked.contains(x.id)), true);
  }

  private JSONObject block(Req r, boolean add) throws JSONException {
    User u = users.get(r.i("id_user"));
    User target = users.get(r.i("id_blocked"));
    if (u == null || target == null || u == target) {
      return err(1);
    }
    if (add) {
      u.blocked.add(target.id);
    } else {
      u.blocked.remove(target.id);
    }
    return ok();
  }

  // ---------------------------------------------------------------- private messages

  /** Codes as the conversation screens show them: 1 sender restricted, 2 the recipient blocked the sender. */
  private JSONObject sendMessage(Req r, boolean picture) throws JSONException {
    User from = users.get(r.i("id_from"));
    User to = users.get(r.i("id_to"));
    String text = r.s("text").trim();
    if (from == null || to == null || from == to || (picture ? r.image == null || r.image.length == 0 : text.isEmpty())) {
      return err(3);
    }
    if (restriction(from, MESSAGE) != 0) {
      return err(1);
    }
    if (to.blocked.contains(from.id)) {
      return err(2);
    }
    Message m = new Message();
    m.id = ++seq;
    m.from = from.id;
    m.to = to.id;
    m.date = now();
    m.type = picture ? "IMG" : "TXT";
    if (picture) {
      m.text = store(from.id, r.image);
      int[] size = jpegSize(r.image);
      m.width = size[0];
      m.height = size[1];
    } else {
      m.text = text;
    }
    messages.add(m);
    return picture ? ok("id_message", m.id, "text", m.text) : ok("id_message", m.id);
  }

  private JSONObject listContacts(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    if (u == null) {
      return err(1);
    }
    Map<Integer, Message> last = new LinkedHashMap<>();
    Map<Integer, Integer> unread = new HashMap<>();
    for (Message m : messages) {
      if ((m.from == u.id || m.to == u.id) && !m.hiddenFor.contains(u.id)) {
        int partner = m.from == u.id ? m.to : m.from;
        last.remove(partner);
        last.put(partner, m);
        if (m.to == u.id && !m.read) {
          unread.merge(partner, 1, Integer::sum);
        }
      }
    }
    List<Integer> partners = new ArrayList<>(last.keySet());
    Collections.reverse(partners);
    JSONArray a = new JSONArray();
    for (int partner : partners) {
      Message m = last.get(partner);
      User p = users.get(partner);
      a.put(obj("id", m.id, "id_user", partner, "date", m.date, "type", m.type, "text", m.text,
        "full_name", p.fullName, "gender", mark(p), "unread", unread.getOrDefault(partner, 0)));
    }
    return ok("contacts", a);
  }

  /** Messages both ways after id_last, oldest first (the latest 100); those to id_user become read. */
  private JSONObject listMessages(Req r) throws JSONException {
    int me = r.i("id_user"), contact = r.i("id_contact"), lastId = r.i("id_last");
    List<Message> list = new ArrayList<>();
    for (Message m : messages) {
      if (((m.from == me && m.to == contact) || (m.from == contact && m.to == me)) && m.id > lastId && !m.hiddenFor.contains(me)) {
        list.add(m);
        if (m.to == me) {
          m.read = true;
        }
      }
    }
    JSONArray a = new JSONArray();
    for (Message m : list.subList(Math.max(0, list.size() - 100), list.size())) {
      a.put(obj("id", m.id, "id_from", m.from, "id_to", m.to, "type", m.type, "text", m.text,
        "width", m.width, "height", m.height, "date", m.date));
    }
    return ok("messages", a);
  }

  /** Hides the conversation so far for id_user only. */
  private JSONObject deleteContact(Req r) throws JSONException {
    int me = r.i("id_user"), contact = r.i("id_contact");
    for (Message m : messages) {
      if ((m.from == me && m.to == contact) || (m.from == contact && m.to == me)) {
        m.hiddenFor.add(me);
      }
    }
    return ok();
  }

  private JSONObject countUnread(Req r) throws JSONException {
    int me = r.i("id_user"), n = 0;
    for (Message m : messages) {
      if (m.to == me && !m.read && !m.hiddenFor.contains(me)) {
        n++;
      }
    }
    return ok("nb_unread", n);
  }

  // ---------------------------------------------------------------- walls

  /** Posts after last_id, oldest first (the latest 100); the array is "wall". */
  private JSONObject wallRead(Req r) throws JSONException {
    Wall w = walls.get(r.i("id_wall"));
    if (w == null) {
      return err(1);
    }
    List<Post> list = new ArrayList<>();
    for (Post p : w.posts) {
      if (p.id > r.i("last_id")) {
        list.add(p);
      }
    }
    JSONArray a = new JSONArray();
    for (Post p : list.subList(Math.max(0, list.size() - 100), list.size())) {
      User u = users.get(p.idUser);
      a.put(obj("id", p.id, "id_user", p.idUser, "date", p.date, "full_name", p.fullName, "text", p.text, "gender", mark(u)));
    }
    return ok("wall", a);
  }

  /** Codes as WallFragment shows them: 1 restricted from chat, 2 wall closed. */
  private JSONObject wallWrite(Req r) throws JSONException {
    User u = users.get(r.i("id_user"));
    Wall w = walls.get(r.i("id_wall"));
    String text = r.s("text").trim();
    if (u == null || w == null || text.isEmpty()) {
      return err(3);
    }
    if (restriction(u, CHAT) != 0) {
      return err(1);
    }
    if (w.closed) {
      return err(2);
    }
    Post p = new Post();
    p.id = ++seq;
    p.idUser = u.id;
    p.fullName = r.s("full_name").isEmpty() ? u.fullName : r.s("full_name");
    p.text = text;
    p.date = now();
    w.posts.add(p);
    return ok("id", p.id);
  }

  // ---------------------------------------------------------------- helpers

  private User newUser() {
    User u = new User();
    u.id = ++seq;
    u.token = token();
    u.date = now();
    users.put(u.id, u);
    return u;
  }

  private Image newImage(int idUser, byte[] jpeg) {
    Image im = new Image();
    im.id = ++seq;
    im.idUser = idUser;
    im.fileName = store(idUser, jpeg);
    im.dateAdd = now();
    images.put(im.id, im);
    return im;
  }

  /** Keeps the bytes under a new URL-safe name and returns it. */
  private String store(int idUser, byte[] jpeg) {
    String name = idUser + "_" + token().substring(0, 12) + ".jpg";
    files.put(name, jpeg);
    return name;
  }

  private User byEmail(String email) {
    for (User u : users.values()) {
      if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
        return u;
      }
    }
    return null;
  }

  /** The user of id_user when token_api is its token and the account is not deleted. */
  private User authed(Req r) {
    User u = users.get(r.i("id_user"));
    return u != null && !u.deleted && u.token.equals(r.s("token_api")) ? u : null;
  }

  private void bind(String uuid, User u) {
    devices.computeIfAbsent(uuid, k -> new HashMap<>()).put("id_user", "" + u.id);
  }

  /** 0 when free, 1 when restricted for good, 2 while a temporary restriction lasts. */
  private static int restriction(User u, String kind) {
    Long until = u.restrictedUntil.get(kind);
    if (until == null || until < System.currentTimeMillis()) {
      return 0;
    }
    return until == Long.MAX_VALUE ? 1 : 2;
  }

  /** Moderators show as "MOD" in the gender of contacts, wall posts and blocked users. */
  private static String mark(User u) {
    return u.moderator ? "MOD" : u.gender;
  }

  /** Facebook's MM/DD/YYYY reaches here as YYYY-MM-DD; stored as yyyy-MM-dd. */
  private static String facebookBirth(String birth) {
    String[] p = birth.split("-");
    try {
      return String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    } catch (RuntimeException e) {
      return "";
    }
  }

  private interface Filter<T> { boolean test(T t); }

  /** Accepted images, newest first. */
  private List<Image> published(Filter<Image> f) {
    List<Image> list = new ArrayList<>();
    for (Image im : images.values()) {
      if (im.accepted && users.containsKey(im.idUser) && f.test(im)) {
        list.add(im);
      }
    }
    list.sort(Comparator.comparing((Image im) -> im.datePub).thenComparingInt(im -> im.id).reversed());
    return list;
  }

  private List<User> activeUsers(Filter<User> f) {
    List<User> list = new ArrayList<>();
    for (User u : users.values()) {
      if (!u.deleted && f.test(u)) {
        list.add(u);
      }
    }
    return list;
  }

  private static int count(Image im, int value) {
    int n = 0;
    for (int v : im.votes.values()) {
      n += v == value ? 1 : 0;
    }
    return n;
  }

  private int nbImages(User u) {
    return published(im -> im.idUser == u.id).size();
  }

  private int nbFollowers(User u) {
    return activeUsers(x -> x.follows.contains(u.id)).size();
  }

  private JSONObject loginReply(User u, boolean reactivated) throws JSONException {
    JSONArray follow = new JSONArray();
    for (int id : u.follows) {
      follow.put(obj("id", id));
    }
    JSONArray likes = new JSONArray();
    for (Image im : images.values()) {
      if (im.votes.containsKey(u.id)) {
        likes.put(obj("id", im.id, "v", im.votes.get(u.id)));
      }
    }
    JSONObject user = obj("id", u.id, "email", u.email, "validated", u.validated ? 1 : 0, "full_name", u.fullName,
      "gender", u.gender, "birth", u.birth, "city", u.city, "country", u.country, "about", u.about,
      "id_fb", u.idFb, "id_gp", u.idGp, "name_fb", u.nameFb, "name_gp", u.nameGp, "token_api", u.token);
    return ok("user", user, "follow", follow, "likes", likes, "reactivated", reactivated ? 1 : 0);
  }

  private JSONObject userJson(User u) throws JSONException {
    return obj("id", u.id, "status", u.moderator ? "MOD" : "", "full_name", u.fullName, "gender", u.gender,
      "birth", u.birth, "city", u.city, "country", u.country, "about", u.about, "date", u.date,
      "nb_follow", u.follows.size(), "nb_followers", nbFollowers(u), "nb_images", nbImages(u),
      "last_session", u.lastSession, "date_last", u.lastSession);
  }

  private JSONObject usersReply(List<User> list, boolean markModerators) throws JSONException {
    JSONArray a = new JSONArray();
    for (User u : list) {
      JSONObject o = userJson(u);
      if (markModerators) {
        o.put("gender", mark(u));
      }
      a.put(o);
    }
    return ok("users", a);
  }

  private JSONObject imageJson(Image im) throws JSONException {
    User owner = users.get(im.idUser);
    return obj("id", im.id, "file_name", im.fileName, "full_name", owner == null ? "" : owner.fullName,
      "nb_likes", count(im, 1), "nb_dislikes", count(im, -1), "nb_comments_new", im.comments.size(),
      "id_user", im.idUser, "date_pub", im.datePub, "date_add", im.dateAdd, "accepted", im.accepted ? 1 : 0,
      "id_first_comment", im.comments.isEmpty() ? 0 : im.comments.get(0).id);
  }

  private JSONObject imagesReply(List<Image> list) throws JSONException {
    JSONArray a = new JSONArray();
    for (Image im : list) {
      a.put(imageJson(im));
    }
    return ok("images", a);
  }

  private static JSONObject obj(Object... keyValues) throws JSONException {
    JSONObject o = new JSONObject();
    for (int i = 0; i < keyValues.length; i += 2) {
      o.put((String) keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
    }
    return o;
  }

  private static JSONObject ok(Object... keyValues) throws JSONException {
    return obj(keyValues).put("status", "OK");
  }

  private static JSONObject err(int code) throws JSONException {
    return obj("status", "ERR", "code", code);
  }

  private static boolean isEmail(String s) {
    return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }

  private String newCode() {
    return String.format(Locale.US, "%06d", random.nextInt(1000000));
  }

  private String token() {
    byte[] b = new byte[16];
    random.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02x", x & 0xFF));
    }
    return sb.toString();
  }

  /** Lowercase hex MD5 of the UTF-8 bytes, as Model.md5 makes the password hash. */
  static String md5(String s) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
        sb.append(String.format("%02x", x & 0xFF));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Width and height from the JPEG's SOF marker, {0, 0} when there is none. */
  static int[] jpegSize(byte[] b) {
    int i = 2;
    while (i + 8 < b.length && (b[i] & 0xFF) == 0xFF) {
      int marker = b[i + 1] & 0xFF;
      if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
        return new int[] {((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF), ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF)};
      }
      i += 2 + (((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF));
    }
    return new int[] {0, 0};
  }

  private static String now() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }
}
