package com.torlano.funny.model;
import android.content.Context;
import android.util.Pair;
import com.torlano.funny.objects.InsoliteContact;
import com.torlano.funny.objects.InsoliteContactMessage;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.objects.InsoliteLogin;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.objects.InsoliteWall;
import com.torlano.funny.objects.InsoliteWallPost;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in user, the unread total and the server base URLs. It sends every API call as
 * a POST carrying app identifier, app version and sys_os, and keeps successful list replies in a
 * cache keyed by name.
 */
public final class Model {
	private String apiServer;
	
	private String secureServer;
	
	public Context appContext;
	
	/**
	 * Calls that need a user id report failure immediately while this is null, and the per-user
	 * cache getters return null.
	 */
	public InsoliteLogin me = null;
	
	/**
	 * Sum of the per-contact unread counts from the last successfully parsed contact list.
	 */
	public int unread;
	
	/**
	 * The type of result depends on the call, so callers must know which one they made. See
	 * apiWallWrite, which passes an Integer.
	 */
	public interface ApiOnCompletionListener {
		public void onCompletion(boolean success, Object result);
	}
	
	/**
	 * Sends the request and reports to the listener. The raw reply is cached only when it parses
	 * into a list.
	 */
	public void apiListMaxImages(final ListUsersOnCompletionListener listener) {
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "list_max_images.php");
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiListMaxImages");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<InsoliteUser> list;
			
			@Override
			public void onCompletion(boolean success, String data) {
				// Unlike the image, wall and contact calls, a transport success with an unparsable
				// body still reports true, with a null list. Only a transport failure reports
				// false.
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
					// Runs with the raw body; the parsed list is kept on this listener for
					// onCompletion to hand over.
					list = getFollowedFromJson(data);
					
					if (list != null) {
						// The raw JSON is stored rather than the list, so cache readers parse it
						// again with the same method.
						saveToCache(data, "listMaxImages");
					}
				}
			}			
		});
		executor.execute();
	}
	
	/**
	 * Returns null when nothing is cached or the cached text no longer parses.
	 */
	public ArrayList<InsoliteUser> getListMaxImagesCache() {
		String cache = loadFromCache("listMaxImages");
		if (cache != null) {
			return getFollowedFromJson(cache);
		}
		
		return null;
	}
	
	
	/**
	 * Same flow as apiListMaxImages, using the "listMaxFollowers" cache key.
	 */
	public void apiListMaxFollowers(final ListUsersOnCompletionListener listener) {
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "list_max_followers.php");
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
	
	public ArrayList<InsoliteUser> getListMaxFollowersFromCache() {
		String cache = loadFromCache("listMaxFollowers");
		if (cache != null) {
			return getFollowedFromJson(cache);
		}
		
		return null;
	}
	
	/**
	 * Same flow as apiListMaxImages, using the "listLastConnected" cache key.
	 */
	public void apiListLastConnected(final ListUsersOnCompletionListener listener) {
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "list_last_connected.php");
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
	
	public ArrayList<InsoliteUser> getListLastConnectedsFromCache() {
		String cache = loadFromCache("listLastConnected");
		if (cache != null) {
			return getFollowedFromJson(cache);
		}
		
		return null;
	}
	
	/**
	 * Needs a logged-in user. Without one, the listener gets false immediately and no request is
	 * made.
	 */
	public void apiListImagesFollowed(final ListImagesOnCompletionListener listener) {		
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		nameValuePairs.add(new Pair<Object, Object>("id_user", me.getIdUser() + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "list_images_followed.php");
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
					
					// The me null check repeats here because the user may log out between sending
					// the request and receiving the reply.
					if (resultList != null && me != null) {
						// The key is scoped by user id, and getFollowedImagesFromCache must build
						// the same key.
						saveToCache(data, "listFollowedImages_" + me.getIdUser());
					}
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Reads the entry for the current user only. Returns null when logged out, when nothing is
	 * cached, or when the cached text does not parse.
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
	 * The wall list is shared by all users, so its cache key has no user id.
	 */
	public void apiListWalls(final ApiOnCompletionListener listener) {
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "list_walls.php");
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
	 * Returns null unless status is "OK" and "walls" is an array. Elements that are not objects,
	 * or that fromJSONObject rejects, are dropped, so an empty list is a valid result.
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
								InsoliteWall image = InsoliteWall.fromJSONObject(jsonArray.optJSONObject(i));
								if (image != null) {
									resultList.add(image);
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
	
	public ArrayList<InsoliteWall> getWallsFromCache() {
		String cache = loadFromCache("listWalls");
		if (cache != null) {
			return getWallsFromJson(cache);
		}
		
		return null;
	}

	/**
	 * lastId is sent as the paging marker. The posts are passed on but never cached.
	 */
	public void apiWallRead(int idWall, int lastId, final ListWallPostsOnCompletionListener listener) {
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		nameValuePairs.add(new Pair<Object, Object>("id_wall", idWall + ""));
		nameValuePairs.add(new Pair<Object, Object>("last_id", lastId + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "wall_read.php");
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
				// Wall posts are never cached, since each read depends on idWall and lastId.
				if (success) {
					resultList = getPublicMessagesFromJson(data);
					
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Reads the "wall" array, not "walls". Returns null on any non-OK or malformed reply, and
	 * skips rejected entries.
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
								InsoliteWallPost image = InsoliteWallPost.fromJSONObject(jsonArray.optJSONObject(i));
								if (image != null) {
									resultList.add(image);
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
	 * Needs a logged-in user, whose id is sent as the reporter along with the wall, message and
	 * reported user ids.
	 */
	public void apiReportWallMessage(int idWall, int idWallPost, int idTargetUser, final ApiOnCompletionListener listener) {
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		nameValuePairs.add(new Pair<Object, Object>("id_user", me.getIdUser() + ""));
		nameValuePairs.add(new Pair<Object, Object>("id_wall", idWall + ""));
		nameValuePairs.add(new Pair<Object, Object>("id_message", idWallPost + ""));
		nameValuePairs.add(new Pair<Object, Object>("id_reported_user", idTargetUser + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "report_wall_message.php");
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiReportWallMessage");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Stays false unless onAsyncCompletion sees status "OK".
			boolean reported = false;
			@Override
			public void onCompletion(boolean success, String data) {
				// Success means the transport succeeded and the reply's status was exactly "OK".
				// Anything else, including unparsable JSON, reports false with no result.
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
	 * Needs a logged-in user. The post is sent with the user's id and full name as they are held
	 * in me at call time.
	 */
	public void apiWallWrite(int idWall, String msg, final ApiOnCompletionListener listener) {
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		nameValuePairs.add(new Pair<Object, Object>("id_user", me.getIdUser() + ""));
		nameValuePairs.add(new Pair<Object, Object>("id_wall", idWall + ""));
		nameValuePairs.add(new Pair<Object, Object>("full_name", me.getFullName()));
		nameValuePairs.add(new Pair<Object, Object>("text", msg));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.apiServer + "wall_write.php");
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		executor.setName("apiWallWrite");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Both values stay 0 unless the reply sets them, so a successful request whose status
			// is neither OK nor ERR reaches the listener as success with message id 0.
			int messageId = 0;
			int errorCode = 0;
			@Override
			public void onCompletion(boolean success, String data) {
				if (success) {
					// An ERR reply whose code is missing or 0 leaves errorCode at 0 and is
					// reported as success with messageId 0.
					if (errorCode != 0) {
						if (listener != null) {
							// On failure the result is the server's Integer error code. A
							// transport failure gives null instead, so callers must check the type
							// before unboxing.
							listener.onCompletion(false, errorCode);
						}						
					} else {
						if (listener != null) {
							// On success the result is an Integer holding the new post's id from
							// the "id" field.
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
	 * Sent to secureServer rather than apiServer, as are the message calls.
	 */
	public void apiListContacts(final ListContactsOnCompletionListener listener) {		
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		nameValuePairs.add(new Pair<Object, Object>("id_user", me.getIdUser() + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.secureServer + "list_contacts.php");
		executor.setNameValuePairs(nameValuePairs);
		executor.setMethod("POST");
		// The result is read from the field that onAsyncCompletion fills, so a success status with
		// an unparsable body still reaches the listener as false and null.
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
					
					if (resultList != null) {
						// The total is recomputed from scratch on each parsed reply and overwrites
						// Model.unread. A failed or unparsable reply leaves the previous total in
						// place. For example, contacts with 2, 0 and 3 unread give 5.
						int unread = 0;
						for (InsoliteContact contact : resultList) {
							unread += contact.getUnread();
						}
						
						Model.this.unread = unread;
						
						// The cache key carries the user id so a later login under another account
						// does not read this user's contacts.
						saveToCache(data, "listContacts_" + me.getIdUser());
					}
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Returns null on a non-OK or malformed reply. Contacts that fromJSONObject rejects are
	 * skipped and do not count toward unread.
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
								InsoliteContact image = InsoliteContact.fromJSONObject(jsonArray.optJSONObject(i));
								if (image != null) {
									resultList.add(image);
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
	 * The key must match the one written in apiListContacts, which includes the current user id.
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
	 * idLast 0 requests the first page, and only that page is cached.
	 */
	public void apiListMessages(int idContact, int idLast, final ListMessagesOnCompletionListener listener) {
		if (me == null) {
			if (listener != null) {
				listener.onCompletion(false, null);
			}
			return;
		}
		List<Pair<Object, Object>> nameValuePairs = new ArrayList<Pair<Object, Object>>();
		nameValuePairs.add(new Pair<Object, Object>("app_identifier", this.appContext.getPackageName()));
		nameValuePairs.add(new Pair<Object, Object>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<Object, Object>("sys_os", "2")); // Android
		nameValuePairs.add(new Pair<Object, Object>("id_user", me.getIdUser() + ""));
		nameValuePairs.add(new Pair<Object, Object>("id_contact", idContact + ""));
		nameValuePairs.add(new Pair<Object, Object>("id_last", idLast + ""));
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(this.secureServer + "list_messages.php");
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
					
					if (resultList != null) {
						// only the first page is cached
						if (idLast == 0) {
							// The key combines the user id and the contact id, so each
							// conversation is cached separately per account.
							saveToCache(data, "listMessage_" + me.getIdUser() + "_with_" + idContact);
						}
					}
				}
			}
		});
		executor.execute();
	}
	
	/**
	 * Reads the "messages" array. Returns null on a non-OK or malformed reply, and drops rejected
	 * entries.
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
								InsoliteContactMessage image = InsoliteContactMessage.fromJSONObject(jsonArray.optJSONObject(i));
								if (image != null) {
									resultList.add(image);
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
	 * A null resultList with success true is possible for the user list calls, when the reply did
	 * not parse.
	 */
	public interface ListUsersOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteUser> resultList);
	}
	
	public interface ListImagesOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteImage> resultList);
	}
	
	public interface ListWallPostsOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteWallPost> resultList);
	}
	
	public interface ListContactsOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteContact> resultList);
	}
	
	public interface ListMessagesOnCompletionListener {
		public void onCompletion(boolean success, ArrayList<InsoliteContactMessage> resultList);
	}	
}
