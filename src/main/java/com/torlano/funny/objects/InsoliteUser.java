/*
 * Models another user's public profile as sent by the server, with optional embedded images. It
 * also turns the stored strings and counts into display text through Android string resources.
 * Dates are kept as raw strings and parsed only when a display method runs. A parse failure yields
 * "" rather than an exception.
 */
package com.torlano.funny.objects;

import android.content.Context;

import com.torlano.funny.R;
import com.torlano.funny.tools.EmojiUtilities;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsoliteUser extends InsoliteObject implements Serializable {
	
	private String about;
	private String birth;
	private String city;
	private String country;
	/**
	 * Registration time as "yyyy-MM-dd HH:mm:ss" in UTC; getInscriptionDate parses it.
	 */
	private String date;
	private String fullName;
	private String gender;
	private int idUser;
	private String status;
	/**
	 * Same UTC pattern as date; read by getLastConnectionString.
	 */
	private String lastDateConnexion;
	private int nbFollow;
	private int nbFollowers;
	private int nbImages;
	private ArrayList<InsoliteImage> images;
	
	/**
	 * Missing keys fall back to 0 or "". Any exception, such as the cast below failing on a
	 * non-object image entry, makes the whole user null.
	 */
	public static InsoliteUser fromJSONObject(JSONObject jsonObject) {

		try {
			InsoliteUser user = new InsoliteUser();
			user.setIdUser(jsonObject.optInt("id"));
			user.setStatus(jsonObject.optString("status"));
			user.setFullName(jsonObject.optString("full_name"));
			user.setGender(jsonObject.optString("gender"));
			user.setBirth(jsonObject.optString("birth"));
			user.setCity(jsonObject.optString("city"));
			user.setCountry(jsonObject.optString("country"));
			user.setAbout(jsonObject.optString("about"));
			user.setDate(jsonObject.optString("date"));
			user.setNbFollow(jsonObject.optInt("nb_follow"));
			user.setNbFollowers(jsonObject.optInt("nb_followers"));
			user.setNbImages(jsonObject.optInt("nb_images"));
			// Prefers "last_session" and uses "date_last" only when that key is missing or null.
			if (!jsonObject.isNull("last_session"))
				user.setLastDateConnexion(jsonObject.optString("last_session"));
			else
				user.setLastDateConnexion(jsonObject.optString("date_last"));
			// When "images" is missing or not an array, images stays null rather than becoming an
			// empty list.
			if (!jsonObject.isNull("images")) {
				JSONArray imagesJsonArray = jsonObject.optJSONArray("images");
				if (imagesJsonArray != null) {
					ArrayList<InsoliteImage> images = new ArrayList<InsoliteImage>();
					for (int i=0;i<imagesJsonArray.length();i++) {
						// Entries that InsoliteImage.fromJSONObject rejects with null are skipped,
						// so the list may be shorter than the JSON array.
						InsoliteImage image = InsoliteImage.fromJSONObject((JSONObject)imagesJsonArray.opt(i));
						if (image != null) {
							// Relies on id and full name having been set above, so that each image
							// carries its owner's details.
							image.setUserId(user.idUser);
							image.setUserName(user.fullName);
							images.add(image);
						}
					}
					user.setImages(images);
				}
			}
			return user;
			
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns "?" when there is no context or the birth date is empty or "0000-00-00". It returns
	 * "" when parsing fails or the computed age is not positive, for example a future date.
	 */
	public String getAge(Context context) {
		
		if (context == null || "0000-00-00".equals(getBirth()) || getBirth().length() == 0) {
			return "?";
		}
		else {
			String ageStr = "";
			SimpleDateFormat birthFormatter = new SimpleDateFormat("yyyy-MM-dd");
			int age = 0;
			try {
				Date date = birthFormatter.parse(getBirth());
				Calendar birthCal = Calendar.getInstance();
				birthCal.setTimeInMillis(date.getTime());
			    Calendar nowCal = Calendar.getInstance();
			    // Difference of calendar years only. Shifting now back by that many years and
			    // comparing corrects for the birthday. For example, born in June and checked in
			    // March with a year gap of 24, the shifted date falls in March of the birth year,
			    // before June, so the age becomes 23.
			    age = nowCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
			    nowCal.add(Calendar.YEAR, -age);
			    // Birthday not reached yet this year: decrement age by one
			    if (birthCal.after(nowCal)) {
			    	age--;
			    }
			}
			catch (ParseException e) {
				ageStr = "";
			}
			// 1 takes the singular resource; every other positive age takes the plural one.
			if (age > 0) {
				if (age == 1)
					ageStr = age + " " + context.getString(R.string.year);
				else
					ageStr = age + " " + context.getString(R.string.years);				
			}
			return ageStr;
		}
	}
	
	/**
	 * Parses the UTC registration time and renders it as month and year in the device time zone,
	 * after R.string.since. A null context or unparsable date gives "".
	 */
	public String getInscriptionDate(Context context) {

		if (context != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date date = formatter.parse(getDate());
				// localise date
				Locale dateLocale = Locale.US;
				// The month-name locale follows the R.string.current_language resource: "fr" and
				// "ar" get their own locales, and anything else uses Locale.US.
				if ("fr".equals(context.getString(R.string.current_language)))
					dateLocale = Locale.FRANCE;
				else if ("ar".equals(context.getString(R.string.current_language)))
					dateLocale = new Locale("ar", "MA");
				SimpleDateFormat month_date = new SimpleDateFormat("MMM yyyy", dateLocale);
				month_date.setTimeZone(TimeZone.getDefault());
				return context.getString(R.string.since) + " " + month_date.format(date);
			}
			catch(ParseException e) {
				return "";
			}
		}
		else {
			return "";
		}
	}

	/**
	 * Context is used without a null check, unlike getAge and getInscriptionDate. An unparsable or
	 * empty last date returns "".
	 */
	public String getLastConnectionString(Context context) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = formatter.parse(getLastDateConnexion());
			
			Calendar lastCal = Calendar.getInstance();
			lastCal.setTimeInMillis(date.getTime());
		    Calendar nowCal = Calendar.getInstance();
		    // Both differences compare calendar fields, not elapsed time. Any change of calendar
		    // year, however few days, takes the more_than_month branch. dayDiff then only covers
		    // dates within one year.
		    int yearDiff = nowCal.get(Calendar.YEAR) - lastCal.get(Calendar.YEAR);
		    int dayDiff = nowCal.get(Calendar.DAY_OF_YEAR) - lastCal.get(Calendar.DAY_OF_YEAR);
				
			if (yearDiff > 0) {
				return context.getString(R.string.more_than_month);
			}
			// 0 or a negative difference counts as today; the time is shown in the device zone,
			// which is why the UTC formatter is re-patterned and re-zoned.
			if (dayDiff < 1) {
				formatter.applyPattern("HH:mm");
				formatter.setTimeZone(TimeZone.getDefault());
				return context.getString(R.string.today) + " " + context.getString(R.string.at) + " " + formatter.format(date);
			} 
			else if (dayDiff < 2) {
				formatter.applyPattern("HH:mm");
				formatter.setTimeZone(TimeZone.getDefault());
				return context.getString(R.string.yesterday) + " " + context.getString(R.string.at) + " " + formatter.format(date);
			} 
			else if (dayDiff == 2) {
				return context.getString(R.string.two_days_ago);
			} 
			else if (dayDiff < 7) {
				return String.format(Locale.US, context.getString(R.string.days_ago_format), dayDiff);
			}
			else {
				// Integer weeks, for example dayDiff 16 gives 2 and two_weeks_ago. 7 to 27 days
				// map to one, two or three weeks; 28 or more to more_than_month.
				int nbWeeks = dayDiff / 7;
				if (nbWeeks == 1) {
					return context.getString(R.string.one_week_ago);
				}
				else if (nbWeeks == 2) {
					return context.getString(R.string.two_weeks_ago);
				}
				else if (nbWeeks == 3) {
					return context.getString(R.string.three_weeks_ago);
				}
				else {
					return context.getString(R.string.more_than_month);
				}
			}
		} 
		catch (ParseException e) {
			return "";
		}
	}
	
	/**
	 * Buckets 0, 1 and 2 use fixed strings with no number. 3 to 10 and everything else, including
	 * negative counts, are prefixed with the count.
	 */
	public String getSubscriptions(Context context) {
		
		if (nbFollow == 0)
			return context.getString(R.string.no_subscription);
		else if (nbFollow == 1)
			return context.getString(R.string.one_subscription);
		else if (nbFollow == 2) 
			return context.getString(R.string.two_subscriptions);
		else if (nbFollow >= 3 && nbFollow <= 10) 
			return nbFollow + " " + context.getString(R.string.three_to_ten_subscriptions);
		else 
			return nbFollow + " " + context.getString(R.string.eleven_or_more_subscriptions);		
	}

	/**
	 * Same buckets as getSubscriptions, applied to nbFollowers.
	 */
	public String getFollowers(Context context) {
		
		if (nbFollowers == 0)
			return context.getString(R.string.no_follower);
		else if (nbFollowers == 1)
			return context.getString(R.string.one_follower);
		else if (nbFollowers == 2) 
			return context.getString(R.string.two_followers);
		else if (nbFollowers >= 3 && nbFollowers <= 10) 
			return nbFollowers + " " + context.getString(R.string.three_to_ten_followers);
		else 
			return nbFollowers + " " + context.getString(R.string.eleven_or_more_followers);		
	}
	
	/**
	 * Unlike the other count methods, the 1 and 2 cases are also prefixed with the number; only 0
	 * uses a fixed string alone.
	 */
	public String displayNbImages(Context context) {
		
		if (nbImages == 0)
			return context.getString(R.string.no_image);
		else if (nbImages == 1)
			return nbImages + " " + context.getString(R.string.one_image);		
		else if (nbImages == 2)
			return nbImages + " " + context.getString(R.string.two_images);		
		else if (nbImages >= 3 && nbImages <= 10) 
			return nbImages + " " + context.getString(R.string.many_images_3_to_10);
		else
			return nbImages + " " + context.getString(R.string.many_images_11_more);		
	}
	
	/**
	 * Uses the same nbImages count as displayNbImages but with the selected-image resources, and
	 * no number for 1 or 2.
	 */
	public String displayNbSelectedImages(Context context) {
		
		if (nbImages == 0)
			return context.getString(R.string.no_selected_image);
		else if (nbImages == 1)
			return context.getString(R.string.one_selected_image);		
		else if (nbImages == 2)
			return context.getString(R.string.two_selected_images);		
		else if (nbImages >= 3 && nbImages <= 10) 
			return nbImages + " " + context.getString(R.string.three_to_ten_selected_images);
		else
			return nbImages + " " + context.getString(R.string.eleven_or_more_selected_images);		
	}	

	public int getIdUser() {
		return idUser;
	}
	
	public void setIdUser(int idUser) {
		this.idUser = idUser;
	}
	
	public String getStatus() {
		return emptyIfNull(status);
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	public String getFullName() {
		return emptyIfNull(fullName);
	}
	
	public void setFullName(String fullName) {
		// The name passes through EmojiUtilities.softbank2unified before storage; fromJSONObject
		// copies this converted value onto each image.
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

	public String getDate() {
		return emptyIfNull(date);
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public String getLastDateConnexion() {
		return emptyIfNull(lastDateConnexion);
	}
	
	public void setLastDateConnexion(String lastDateConnexion) {
		this.lastDateConnexion = lastDateConnexion;
	}

	public int getNbFollow() {
		return nbFollow;
	}
	
	public void setNbFollow(int nbFollow) {
		this.nbFollow = nbFollow;
	}

	public int getNbFollowers() {
		return nbFollowers;
	}
	
	public void setNbFollowers(int nbFollowers) {
		this.nbFollowers = nbFollowers;
	}

	public int getNbImages() {
		return nbImages;
	}
	
	public void setNbImages(int nbImages) {
		this.nbImages = nbImages;
	}

	public ArrayList<InsoliteImage> getImages() {
		return images;
	}
	
	public void setImages(ArrayList<InsoliteImage> images) {
		this.images = images;
	}
}
