/*
 * Holds one contact entry parsed from JSON, with its user, date, type, text, sender name, gender
 * and unread value. fromJSONObject fills every field through the setters and returns null only
 * when an exception is thrown, such as for a null object.
 */
package com.torlano.funny.objects;

import com.torlano.funny.tools.EmojiUtilities;

import org.json.JSONObject;

public class InsoliteContact extends InsoliteObject
{
  private int id;
  private int idUser;
  private String date;
  private String type;
  private String text;
  private String fullName;
  private String gender;
  private int unread;

  public static InsoliteContact fromJSONObject(JSONObject o)
  {
    try
    {
      InsoliteContact contact = new InsoliteContact();
      contact.setId(o.optInt("id"));
      contact.setIdUser(o.optInt("id_user"));
      contact.setDate(o.optString("date"));
      // type is kept as raw text, and nothing in this class interprets it.
      contact.setType(o.optString("type"));
      contact.setText(o.optString("text"));
      contact.setFullName(o.optString("full_name"));
      contact.setGender(o.optString("gender"));
      // unread is read as an int and is 0 when the key is absent.
      contact.setUnread(o.optInt("unread"));
      return contact;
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
  public int getIdUser()
  {
    return idUser;
  }
  public void setIdUser(int idUser)
  {
    this.idUser = idUser;
  }
  public String getDate()
  {
    return emptyIfNull(date);
  }
  public void setDate(String date)
  {
    this.date = date;
  }
  public String getType()
  {
    return emptyIfNull(type);
  }
  public void setType(String type)
  {
    this.type = type;
  }
  public String getText()
  {
    return emptyIfNull(text);
  }
  /**
   * Unlike fullName, and unlike the text of InsoliteComment, the text is stored as given with no
   * EmojiUtilities conversion.
   */
  public void setText(String text)
  {
    this.text = text;
  }
  public String getFullName()
  {
    return emptyIfNull(fullName);
  }
  public void setFullName(String fullName)
  {
    this.fullName = EmojiUtilities.softbank2unified(fullName);
  }
  public String getGender()
  {
    return emptyIfNull(gender);
  }
  public void setGender(String gender)
  {
    this.gender = gender;
  }

  public int getUnread()
  {
    return unread;
  }

  public void setUnread(int unread)
  {
    this.unread = unread;
  }
}
