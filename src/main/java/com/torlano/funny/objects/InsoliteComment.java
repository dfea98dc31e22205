/*
 * Holds one comment read from a JSON object. fromJSONObject sets each value through the setters,
 * so the user name and text pass through EmojiUtilities.softbank2unified on the way in. The string
 * getters return them through emptyIfNull.
 */
package com.torlano.funny.objects;

import com.torlano.funny.tools.EmojiUtilities;

import org.json.JSONObject;

public class InsoliteComment extends InsoliteObject
{
  private int id;
  private int userId;
  private String date;
  private String text;
  private String userName;
  private String gender;

  public static InsoliteComment fromJSONObject(JSONObject o)
  {
    try
    {
      // Keys differ from field names: "id_user" fills userId and "full_name" fills userName.
      // Missing keys give 0 or an empty string, and a null o is caught and yields null.
      InsoliteComment comment = new InsoliteComment();
      comment.setId(o.optInt("id"));
      comment.setUserId(o.optInt("id_user"));
      comment.setDate(o.optString("date"));
      comment.setUserName(o.optString("full_name"));
      comment.setText(o.optString("text"));
      comment.setGender(o.optString("gender"));
      return comment;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public int getId()
  {
    return id;
  }
  public void setId(int id)
  {
    this.id = id;
  }
  public int getUserId()
  {
    return userId;
  }
  public void setUserId(int userId)
  {
    this.userId = userId;
  }
  public String getDate()
  {
    return emptyIfNull(date);
  }
  public void setDate(String date)
  {
    this.date = date;
  }
  public String getText()
  {
    return emptyIfNull(text);
  }
  public void setText(String text)
  {
    this.text = EmojiUtilities.softbank2unified(text);
  }
  public String getUserName()
  {
    return emptyIfNull(userName);
  }
  public void setUserName(String userName)
  {
    this.userName = EmojiUtilities.softbank2unified(userName);
  }
  public String getGender()
  {
    return emptyIfNull(gender);
  }
  public void setGender(String gender)
  {
    this.gender = gender;
  }
}
