/*
 * Parses a server response holding four JSON arrays, "feed", "images", "users" and "comments",
 * into four lists of the matching object types. Each array entry goes through its class's
 * fromJSONObject and is dropped when that returns null. For the parsers shown, this skips a
 * non-object entry, for which optJSONObject gives null, instead of failing the whole feed. A
 * missing array leaves its list empty.
 */
package com.torlano.funny.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsoliteFeed extends InsoliteObject
{
  private ArrayList<InsoliteFeedItem> items;
  private ArrayList<InsoliteImage> images;
  private ArrayList<InsoliteUser> users;
  private ArrayList<InsoliteComment> comments;
  
  public static InsoliteFeed fromJSONObject(JSONObject o)
  {
    try
    {
      // The lists are only created here, so a feed made with the default constructor has null
      // lists.
      InsoliteFeed feed = new InsoliteFeed();

      feed.items = new ArrayList<InsoliteFeedItem>();
      feed.images = new ArrayList<InsoliteImage>();
      feed.users = new ArrayList<InsoliteUser>();
      feed.comments = new ArrayList<InsoliteComment>();

      InsoliteFeedItem item;
      InsoliteImage image;
      InsoliteUser user;
      InsoliteComment comment;

      JSONArray items = o.optJSONArray("feed");
      if (items != null)
        for (int i = 0; i < items.length(); i++)
        {
          item = InsoliteFeedItem.fromJSONObject(items.optJSONObject(i));
          if (item != null)
            feed.items.add(item);
        }
      JSONArray images = o.optJSONArray("images");
      if (images != null)
        for (int i = 0; i < images.length(); i++)
        {
          image = InsoliteImage.fromJSONObject(images.optJSONObject(i));
          if (image != null)
            feed.images.add(image);
        }
      JSONArray users = o.optJSONArray("users");
      if (users != null)
        for (int i = 0; i < users.length(); i++)
        {
          user = InsoliteUser.fromJSONObject(users.optJSONObject(i));
          if (user != null)
            feed.users.add(user);
        }
      JSONArray comments = o.optJSONArray("comments");
      if (comments != null)
        for (int i = 0; i < comments.length(); i++)
        {
          comment = InsoliteComment.fromJSONObject(comments.optJSONObject(i));
          if (comment != null)
            feed.comments.add(comment);
        }
      return feed;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Returns the feed's own list, not a copy, so changes made by a caller are seen by every other
   * holder of this feed.
   */
  public ArrayList<InsoliteFeedItem> getItems()
  {
    return items;
  }

  public ArrayList<InsoliteImage> getImages()
  {
    return images;
  }

  public ArrayList<InsoliteUser> getUsers()
  {
    return users;
  }

  public ArrayList<InsoliteComment> getComments()
  {
    return comments;
  }
}
