package com.torlano.funny.objects;

import org.json.JSONObject;

/**
 * Model for one private message of a conversation: "TXT" with its text, or "IMG" with the image
 * file name as text and the image size in pixels.
 */
public class InsoliteContactMessage extends InsoliteObject
{
  private int id;
  private int idFrom;
  private int idTo;
  private String type;
  private String text;
  private int width;
  private int height;
  private String date;

  /**
   * Builds a message from JSON. Missing ints give 0. Any exception gives null.
   */
  public static InsoliteContactMessage fromJSONObject(JSONObject o)
  {
    // optInt and optString do not throw on a missing or mistyped key; the catch only meets a null
    // o.
    try
    {
      InsoliteContactMessage message = new InsoliteContactMessage();
      message.setId(o.optInt("id"));
      message.setIdFrom(o.optInt("id_from"));
      message.setIdTo(o.optInt("id_to"));
      // optString gives "" for a missing key, so type is then neither "TXT" nor "IMG".
      message.setType(o.optString("type"));
      message.setText(o.optString("text"));
      // 0 when absent, as the size matters only for "IMG".
      message.setWidth(o.optInt("width"));
      message.setHeight(o.optInt("height"));
      message.setDate(o.optString("date"));
      return message;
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
  public int getIdFrom()
  {
    return idFrom;
  }
  public void setIdFrom(int idFrom)
  {
    this.idFrom = idFrom;
  }
  public void setIdTo(int idTo)
  {
    this.idTo = idTo;
  }
  public String getType()
  {
    // Getters turn a null field into "" through emptyIfNull; a message made without fromJSONObject
    // keeps nulls in its fields.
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
  public void setText(String text)
  {
    this.text = text;
  }
  public int getWidth()
  {
    return width;
  }
  public void setWidth(int width)
  {
    this.width = width;
  }
  public int getHeight()
  {
    return height;
  }
  public void setHeight(int height)
  {
    this.height = height;
  }
  public String getDate()
  {
    return emptyIfNull(date);
  }
  public void setDate(String date)
  {
    this.date = date;
  }
}
