/*
 * Holds one image category parsed from the server's JSON and turns it into display text and a sort
 * order. fromJSONObject fills the fields. getDisplayName maps catego and param to a localized
 * label through the Context's string resources, and getDisplayNbImages words the image count.
 * compareTo uses the shared static listCatego ranking, so the three special categories come first
 * and every other category follows by param, newest first. The string getters go through
 * emptyIfNull, while getDisplayName and compareTo read the raw fields.
 */
package com.torlano.funny.objects;

import android.content.Context;

import com.torlano.funny.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InsoliteCategory extends InsoliteObject implements Comparable<InsoliteCategory>
{
  private int id;
  /**
   * Kind of category. "new", "rand" and "top" are special, and "date" and "saison" take a year and
   * month from param. Any other value gets an empty display name.
   */
  private String catego;
  /**
   * For "date" and "saison", a year-month string such as "2014-05". It is split on "-" for display
   * and compared as text for ordering.
   */
  private String param;
  private int nbImages;
  private int idImage;
  private String fileName;

  /**
   * Rank table for compareTo. Indexes 0, 1 and 2 put these three ahead of every other category,
   * which compareTo ranks as 3.
   */
  private static List<String> listCatego = new ArrayList<String>();
  static
  {
    listCatego.add("new");
    listCatego.add("rand");
    listCatego.add("top");
  }

  public static InsoliteCategory fromJSONObject(JSONObject o)
  {
    try
    {
      // optInt gives 0 and optString an empty string for a missing key, so absent fields do not
      // make this fail. A null o throws on the first call, which is caught and returns null.
      InsoliteCategory cat = new InsoliteCategory();
      cat.setId(o.optInt("id"));
      cat.setCatego(o.optString("catego"));
      cat.setParam(o.optString("param"));
      cat.setNbImages(o.optInt("nb_images"));
      cat.setIdImage(o.optInt("id_image"));
      cat.setFileName(o.optString("file_name"));
      return cat;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public String getDisplayName(Context c)
  {
    // Special categories
    if ("new".equals(catego))
      return c.getString(R.string.category_new);
    if ("rand".equals(catego))
      return c.getString(R.string.category_rand);
    if ("top".equals(catego))
      return c.getString(R.string.category_top);
    // Monthly
    if ("date".equals(catego))
    {
      // Example: param "2014-05" splits into "2014" and "05", and Integer.valueOf reads 2014 and
      // 5, so the result is the May string followed by " 2014". A part that is not a number throws
      // NumberFormatException out of this method. Fewer than two parts falls through to the empty
      // result.
      String[] parts = param.split("-");
      if (parts.length >= 2)
      {
        int year = Integer.valueOf(parts[0]);
        String month;
        switch (Integer.valueOf(parts[1]))
        {
        case 1:
          month = c.getString(R.string.January);
          break;
        case 2:
          month = c.getString(R.string.February);
          break;
        case 3:
          month = c.getString(R.string.March);
          break;
        case 4:
          month = c.getString(R.string.April);
          break;
        case 5:
          month = c.getString(R.string.May);
          break;
        case 6:
          month = c.getString(R.string.June);
          break;
        case 7:
          month = c.getString(R.string.July);
          break;
        case 8:
          month = c.getString(R.string.August);
          break;
        case 9:
          month = c.getString(R.string.September);
          break;
        case 10:
          month = c.getString(R.string.October);
          break;
        case 11:
          month = c.getString(R.string.November);
          break;
        case 12:
          month = c.getString(R.string.December);
          break;
        default:
          // A month outside 1 to 12 leaves only the space and year, such as " 2014".
          month = "";
        }
        return month + " " + year;
      }
    }
    // Seasonal
    else if ("saison".equals(catego))
    {
      String[] parts = param.split("-");
      if (parts.length >= 2)
      {
        int year = Integer.valueOf(parts[0]);
        String season;
        // Months map to seasons in blocks of three: "2014-02" gives the Winter string plus "
        // 2014", and "2014-11" gives the Autumn string.
        switch (Integer.valueOf(parts[1]))
        {
        case 1:
        case 2:
        case 3:
          season = c.getString(R.string.Winter);
          break;
        case 4:
        case 5:
        case 6:
          season = c.getString(R.string.Spring);
          break;
        case 7:
        case 8:
        case 9:
          season = c.getString(R.string.Summer);
          break;
        case 10:
        case 11:
        case 12:
          season = c.getString(R.string.Autumn);
          break;
        default:
          season = "";
        }
        return season + " " + year;
      }
    }
    // Reached for an unknown catego, and for a date or seasonal param with fewer than two
    // dash-separated parts.
    return "";
  }
  
  /**
   * Picks the wording for the image count: a fixed string for 0, otherwise the number
   * followed by the 1, 2, 3-10 or 11+ suffix. A negative count returns "".
   */
  public String getDisplayNbImages(Context c)
  {
    if (getNbImages() == 0)
    {
      return c.getString(R.string.no_image);
    }
    else if (getNbImages() == 1)
    {
      return getNbImages() + " " + c.getString(R.string.one_image);
    }
    else if (getNbImages() == 2)
    {
      return getNbImages() + " " + c.getString(R.string.two_images);
    }
    else if (getNbImages() >= 3 && getNbImages() <= 10)
    {
      return getNbImages() + " " + c.getString(R.string.many_images_3_to_10);
    }
    else if (getNbImages() >= 11)
    {
      return getNbImages() + " " + c.getString(R.string.many_images_11_more);
    }
    return "";
  }

  public int getId()
  {
    return id;
  }
  public void setId(int id)
  {
    this.id = id;
  }
  public String getCatego()
  {
    return emptyIfNull(catego);
  }
  public void setCatego(String catego)
  {
    this.catego = catego;
  }
  public String getParam()
  {
    return emptyIfNull(param);
  }
  public void setParam(String param)
  {
    this.param = param;
  }
  public int getNbImages()
  {
    return nbImages;
  }
  public void setNbImages(int nbImages)
  {
    this.nbImages = nbImages;
  }
  public int getIdImage()
  {
    return idImage;
  }
  public void setIdImage(int idImage)
  {
    this.idImage = idImage;
  }
  public String getFileName()
  {
    return emptyIfNull(fileName);
  }
  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  /**
   * Ordering: rank in listCatego first. Two special categories of the same rank compare equal. Two
   * other categories sort by param in descending string order, a one-digit month read as if padded,
   * so "2014-05" comes before "2014-04" and "2014-10" before "2014-9".
   */
  @Override
  public int compareTo(InsoliteCategory another)
  {
    // indexOf gives -1 for any catego not in listCatego, including null. That is mapped to rank 3,
    // so for example "top" (rank 2) against "date" (rank 3) returns -1.
    int this_index = listCatego.indexOf(catego);
    int other_index = listCatego.indexOf(another.catego);
    if (this_index == -1)
    {
      this_index = 3;
    }
    if (other_index == -1)
    {
      other_index = 3;
    }

    if (this_index < other_index)
    {
      return -1;
    }
    else if (this_index > other_index)
    {
      return 1;
    }
    else if (this_index == other_index && this_index != 3)
    {
      return 0;
    }
    else
    {
      // The negation makes the order descending. A one-digit month is compared as if padded with a
      // zero, so "2014-10" sorts before "2014-9".
      return -param.replaceFirst("-(\\d)$", "-0$1").compareTo(another.param.replaceFirst("-(\\d)$", "-0$1"));
    }
  }
}
