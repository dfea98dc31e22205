/*
 * Holds one feed entry: its timestamp, item type and id, read from the "ts", "item" and "id" keys
 * with 0 or an empty string as defaults.
 */
package com.torlano.funny.objects;

import org.json.JSONObject;

public class InsoliteFeedItem extends InsoliteObject
{
  private long timestamp;
  private String type;
  private int id;
  
  public static InsoliteFeedItem fromJSONObject(JSONObject o)
  {
    try
    {
      InsoliteFeedItem item = new InsoliteFeedItem();
      item.setTimestamp(o.optInt("ts", 0));
      item.setType(o.optString("item", ""));
      item.setId(o.optInt("id", 0));
      return item;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  /**
   * The setters are private, so values are only ever set by fromJSONObject.
   */
  private void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public String getType()
  {
    return emptyIfNull(type);
  }

  private void setType(String type)
  {
    this.type = type;
  }

  public long getId()
  {
    return id;
  }

  private void setId(int id)
  {
    this.id = id;
  }
}
