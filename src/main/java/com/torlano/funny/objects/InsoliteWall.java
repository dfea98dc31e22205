package com.torlano.funny.objects;

import org.json.JSONObject;

/**
 * Model for one wall of the wall list, with the category it is grouped under.
 */
public class InsoliteWall extends InsoliteObject
{
  private String name;
  private String categorie;
  private boolean closed;

  /**
   * Builds a wall from JSON. "closed" is 1 for a closed wall. Any exception gives null.
   */
  public static InsoliteWall fromJSONObject(JSONObject o)
  {
    // The catch only meets a null o; optString and optInt do not throw.
    try
    {
      InsoliteWall wall = new InsoliteWall();
      wall.name = o.optString("name");
      wall.categorie = o.optString("categorie");
      // Any other value, including a missing key (0), reads as open.
      wall.closed = o.optInt("closed") == 1;
      return wall;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public String getName()
  {
    return emptyIfNull(name);
  }
  public String getCategorie()
  {
    return emptyIfNull(categorie);
  }
  public boolean isClosed()
  {
    return closed;
  }
}
