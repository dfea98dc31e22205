/*
 * Represents one wall post, built from server JSON by fromJSONObject with its id, author id and
 * name, date, text and gender. String getters return "" instead of null, and the factory returns
 * null if building fails.
 */
package com.torlano.funny.objects;

import com.torlano.funny.tools.EmojiUtilities;

import org.json.JSONObject;

public class InsoliteWallPost extends InsoliteObject {

	private String date;
	private String gender;
	private int id;
	private String text;
	private int userId;
	private String userName;
	
	/**
	 * Missing keys become 0 or "" through optInt and optString. A caught exception, such as one
	 * from a null jsonObject, gives null.
	 */
	public static InsoliteWallPost fromJSONObject(JSONObject jsonObject) {

		try {
			
			InsoliteWallPost post = new InsoliteWallPost();
			post.setId(jsonObject.optInt("id"));
			post.setUserId(jsonObject.optInt("id_user"));
			post.setDate(jsonObject.optString("date"));
			// The author's name comes from "full_name" and is converted in setUserName.
			post.setUserName(jsonObject.optString("full_name"));
			post.setText(jsonObject.optString("text"));
			post.setGender(jsonObject.optString("gender"));
			return post;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getDate() {
		return emptyIfNull(date);
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getText() {
		return emptyIfNull(text);
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getGender() {
		return emptyIfNull(gender);
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public String getUserName() {
		return emptyIfNull(userName);
	}
	
	public void setUserName(String userName) {
		this.userName = EmojiUtilities.softbank2unified(userName);
	}
}
