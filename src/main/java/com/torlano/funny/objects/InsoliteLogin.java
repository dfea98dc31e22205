/*
 * Holds the signed-in account: profile fields, linked social ids and names, an API token, followed
 * ids, and liked and disliked image ids. fromJSONObject builds it from the server's snake_case
 * fields plus separate follow and vote arrays. getJSONObject writes a camelCase form that
 * fromInternalJSONObject reads back, so an instance can be stored and restored. String getters go
 * through emptyIfNull, so callers see "" rather than null. A caught exception in either factory or
 * in the serializer yields null instead of propagating.
 */
package com.torlano.funny.objects;

import com.torlano.funny.tools.EmojiUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsoliteLogin extends InsoliteObject implements Serializable  {

	private String about;
	private String birth;
	private String city;
	private String country;
	private String email;
	/**
	 * Ids taken from the "id" of each follow entry; getFollow hands out this same list, so caller
	 * changes alter this object.
	 */
	private ArrayList<Integer> follow;
	private String fullName;
	private String gender;
	private String idFb;
	private String idGp;
	private int idUser;
	private ArrayList<Integer> imagesDisliked;
	private ArrayList<Integer> imagesLiked;
	private String nameFb;
	private String nameGp;
	private String tokenApi;
	private boolean validated;
	/**
	 * Not read by either factory and not written by getJSONObject, so it survives only through the
	 * setter and Java serialization.
	 */
	private boolean reactivated;
	
	/**
	 * Reads the server's snake_case keys. optInt and optString fall back to 0 and "" for missing
	 * keys, so absent fields never fail. A null followArray or votesArray leaves the matching
	 * lists empty rather than null.
	 */
	public static InsoliteLogin fromJSONObject(JSONObject jsonObject, JSONArray followArray, JSONArray votesArray) {
		
		try {
			InsoliteLogin login = new InsoliteLogin();
			login.setIdUser(jsonObject.optInt("id"));
			login.setEmail(jsonObject.optString("email"));
			// Only an exact 1 counts as validated; 0, a missing key or any other number gives
			// false.
			login.setValidated(jsonObject.optInt("validated") == 1);
			login.setFullName(jsonObject.optString("full_name"));
			login.setGender(jsonObject.optString("gender"));
			login.setBirth(jsonObject.optString("birth"));
			login.setCity(jsonObject.optString("city"));
			login.setCountry(jsonObject.optString("country"));
			login.setAbout(jsonObject.optString("about"));
			login.setIdFb(jsonObject.optString("id_fb"));
			login.setIdGp(jsonObject.optString("id_gp"));
			login.setNameFb(jsonObject.optString("name_fb"));
			login.setNameGp(jsonObject.optString("name_gp"));
			login.setTokenApi(jsonObject.optString("token_api"));
			login.follow = new ArrayList<Integer>();
			if (followArray != null) {
				for (int i=0; i < followArray.length(); i++) {
					// optJSONObject gives null for a non-object entry, and the NPE that follows is
					// caught below, so the whole login becomes null.
					Integer id = followArray.optJSONObject(i).optInt("id");
					login.follow.add(id);
				}
			}
			login.imagesLiked = new ArrayList<Integer>();
			login.imagesDisliked = new ArrayList<Integer>();
			if (votesArray != null) {
				for (int i=0; i < votesArray.length(); i++) {
					Integer id = votesArray.optJSONObject(i).optInt("id");
					// Only "v" == -1 marks a dislike; every other value, including a missing "v"
					// that optInt turns into 0, is filed as a like.
					if (votesArray.optJSONObject(i).optInt("v") == -1)
						login.imagesDisliked.add(id);
					else
						login.imagesLiked.add(id);
				}
			}
			return login;
			
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Inverse of getJSONObject: reads the camelCase keys it writes, and each list from an array of
	 * {"id": n} objects. isNull is true for a missing key as well as a JSON null, so either case
	 * leaves that list empty.
	 */
	public static InsoliteLogin fromInternalJSONObject(JSONObject jsonObject) {

		try {
			InsoliteLogin login = new InsoliteLogin();
			login.setIdUser(jsonObject.optInt("id"));
			login.setEmail(jsonObject.optString("email"));
			login.setValidated(jsonObject.optInt("validated") == 1);
			login.setFullName(jsonObject.optString("fullName"));
			login.setGender(jsonObject.optString("gender"));
			login.setBirth(jsonObject.optString("birth"));
			login.setCity(jsonObject.optString("city"));
			login.setCountry(jsonObject.optString("country"));
			login.setAbout(jsonObject.optString("about"));
			login.setIdFb(jsonObject.optString("idFb"));
			login.setIdGp(jsonObject.optString("idGp"));
			login.setNameFb(jsonObject.optString("nameFb"));
			login.setNameGp(jsonObject.optString("nameGp"));
			login.setTokenApi(jsonObject.optString("tokenApi"));
			login.follow = new ArrayList<Integer>();
			// If "follow" holds something other than an array, optJSONArray returns null and the
			// resulting exception is caught, so the method returns null.
			if (!jsonObject.isNull("follow")) {
				for (int i=0; i < jsonObject.optJSONArray("follow").length(); i++) {
					Integer id = jsonObject.optJSONArray("follow").optJSONObject(i).optInt("id");
					login.follow.add(id);
				}
			}
			login.imagesLiked = new ArrayList<Integer>();
			if (!jsonObject.isNull("imagesLiked")) {
				for (int i=0; i < jsonObject.optJSONArray("imagesLiked").length(); i++) {
					Integer id = jsonObject.optJSONArray("imagesLiked").optJSONObject(i).optInt("id");
					login.imagesLiked.add(id);
				}
			}
			login.imagesDisliked = new ArrayList<Integer>();
			if (!jsonObject.isNull("imagesDisliked")) {
				for (int i=0; i < jsonObject.optJSONArray("imagesDisliked").length(); i++) {
					Integer id = jsonObject.optJSONArray("imagesDisliked").optJSONObject(i).optInt("id");
					login.imagesDisliked.add(id);
				}
			}
			return login;
			
		}
		catch (Exception e) {
			return null;
		}
	}	
	
	/**
	 * Builds the form read by fromInternalJSONObject. Each string comes from its getter, so it is
	 * never null and every key is present. Each list becomes an array of {"id": n}; a null list is
	 * written as an empty array.
	 */
	public JSONObject getJSONObject() {
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", getIdUser());
			jsonObject.put("email", getEmail());
			// Writes the raw flag, not isValidated(), so a login that counts as validated only
			// through a social id still reloads with validated false.
			jsonObject.put("validated", validated ? 1 : 0);
			jsonObject.put("fullName", getFullName());
			jsonObject.put("gender", getGender());
			jsonObject.put("birth", getBirth());
			jsonObject.put("city", getCity());
			jsonObject.put("country", getCountry());
			jsonObject.put("about", getAbout());
			jsonObject.put("idFb", getIdFb());
			jsonObject.put("idGp", getIdGp());
			jsonObject.put("nameFb", getNameFb());
			jsonObject.put("nameGp", getNameGp());
			jsonObject.put("tokenApi", getTokenApi());
			
			JSONArray followArray = new JSONArray();
			if (follow != null) {
				for (int i=0; i < follow.size(); i++) {
					JSONObject followObject = new JSONObject();
					followObject.put("id", follow.get(i));
					followArray.put(followObject);
				}
			}
			jsonObject.put("follow", followArray);

			JSONArray imagesLikedArray = new JSONArray();
			if (imagesLiked != null) {
				for (int i=0; i < imagesLiked.size(); i++) {
					JSONObject imageLikedObject = new JSONObject();
					imageLikedObject.put("id", imagesLiked.get(i));
					imagesLikedArray.put(imageLikedObject);
				}
			}
			jsonObject.put("imagesLiked", imagesLikedArray);
			
			JSONArray imagesDislikedArray = new JSONArray();
			if (imagesDisliked != null) {
				for (int i=0; i < imagesDisliked.size(); i++) {
					JSONObject imageDislikedObject = new JSONObject();
					imageDislikedObject.put("id", imagesDisliked.get(i));
					imagesDislikedArray.put(imageDislikedObject);
				}
			}
			jsonObject.put("imagesDisliked", imagesDislikedArray);
			
			return jsonObject;
			
		}
		catch (JSONException e) {
			return null;
		}
	}
	
	public int getIdUser() {
		return idUser;
	}
	
	public void setIdUser(int idUser) {
		this.idUser = idUser;
	}
	
	public String getEmail() {
		return emptyIfNull(email);
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Any linked social id is enough. For example, validated false with idFb "123" returns true,
	 * while both ids empty leaves the answer to the stored flag.
	 */
	public boolean isValidated() {
		return getIdFb().length() > 0 || getIdGp().length() > 0 || validated;
	}
	
	public void setValidated(boolean validated) {
		this.validated = validated;
	}
	
	public String getFullName() {
		return emptyIfNull(fullName);
	}
	
	public void setFullName(String fullName) {
		// Unlike the other string setters, the name passes through EmojiUtilities.softbank2unified
		// before it is stored.
		this.fullName = EmojiUtilities.softbank2unified(fullName);
	}
	
	public String getGender() {
		return emptyIfNull(gender);
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public String getBirth() {
		return emptyIfNull(birth);
	}
	
	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getCity() {
		return emptyIfNull(city);
	}
	
	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return emptyIfNull(country);
	}
	
	public void setCountry(String country) {
		this.country = country;
	}

	public String getAbout() {
		return emptyIfNull(about);
	}
	
	public void setAbout(String about) {
		this.about = about;
	}

	public String getIdFb() {
		return emptyIfNull(idFb);
	}
	
	public void setIdFb(String idFb) {
		this.idFb = idFb;
	}

	public String getIdGp() {
		return emptyIfNull(idGp);
	}
	
	public void setIdGp(String idGp) {
		this.idGp = idGp;
	}

	public String getNameFb() {
		return emptyIfNull(nameFb);
	}
	
	public void setNameFb(String nameFb) {
		this.nameFb = nameFb;
	}

	public String getNameGp() {
		return emptyIfNull(nameGp);
	}
	
	public void setNameGp(String nameGp) {
		this.nameGp = nameGp;
	}

	public String getTokenApi() {
		return emptyIfNull(tokenApi);
	}
	
	public void setTokenApi(String tokenApi) {
		this.tokenApi = tokenApi;
	}

	public ArrayList<Integer> getFollow() {
		return follow;
	}
	
	public void setFollow(ArrayList<Integer> follow) {
		this.follow = follow;
	}
	
	public ArrayList<Integer> getImagesLiked() {
		return imagesLiked;
	}
	
	public void setImagesLiked(ArrayList<Integer> imagesLiked) {
		this.imagesLiked = imagesLiked;
	}
	
	public ArrayList<Integer> getImagesDisliked() {
		return imagesDisliked;
	}
	
	public void setImagesDisliked(ArrayList<Integer> imagesDisliked) {
		this.imagesDisliked = imagesDisliked;
	}
	
	public boolean isReactivated() {
		return reactivated;
	}
	
	public void setReactivated(boolean reactivated) {
		this.reactivated = reactivated;
	}
}
