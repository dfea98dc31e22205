/*
 * Describes one image with its author, counters, dates, size and the current user's like state,
 * built either from a JSON object or from a Parcel. writeToParcel and CREATOR.createFromParcel
 * must keep the same field order. The leading versionParcel number lets a reader handle a
 * version-1 parcel, which lacks firstCommentId, isLiked and isDisliked, by giving those fields
 * defaults. isPublished and getDateToDisplay together pick which of the two dates is shown.
 */
package com.torlano.funny.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlano.funny.tools.EmojiUtilities;

import java.io.Serializable;

import org.json.JSONObject;

public class InsoliteImage extends InsoliteObject implements Parcelable, Serializable
{
  private int id;
  private String fileName;
  private String userName;
  private boolean accepted;
  private int nbLikes;
  private int nbDislikes;
  private int nbComments;
  private int userId;
  private String dateAdd;
  private String datePub;
  private int width;
  private int height;
  private int firstCommentId;
  private boolean isLiked;
  private boolean isDisliked;

  /**
   * Written first by writeToParcel. createFromParcel reads the last three fields only when this
   * value is at least 2, so any new field must be appended after them and read behind a higher
   * version check.
   */
  private static final int versionParcel = 2;
  public static final Parcelable.Creator<InsoliteImage> CREATOR = new Parcelable.Creator<InsoliteImage>()
  {
    @Override
    public InsoliteImage createFromParcel(Parcel in)
    {
      InsoliteImage i = new InsoliteImage();
      int version = in.readInt();
      i.id = in.readInt();
      i.fileName = in.readString();
      i.userName = in.readString();
      i.nbLikes = in.readInt();
      i.nbDislikes = in.readInt();
      i.nbComments = in.readInt();
      i.userId = in.readInt();
      i.dateAdd = in.readString();
      i.datePub = in.readString();
      i.accepted = (in.readInt() == 1);
      i.width = in.readInt();
      i.height = in.readInt();
      // A version-1 parcel ends after height, so these fall back to 0 and false without reading
      // further.
      i.firstCommentId = version >= 2 ? in.readInt() : 0;
      i.isLiked = version >= 2 && in.readInt() == 1;
      i.isDisliked = version >= 2 && in.readInt() == 1;
      return i;
    }

    @Override
    public InsoliteImage[] newArray(int size)
    {
      return new InsoliteImage[size];
    }
  };

  public InsoliteImage()
  {
    super();
  }

  /**
   * Sets only the id. Every other field keeps its default of 0, false or null.
   */
  public InsoliteImage(int id)
  {
    this.id = id;
  }

  public static InsoliteImage fromJSONObject(JSONObject o)
  {
    try
    {
      // width and height are not read from JSON and stay 0 here. Only the Parcel and the setters
      // set them.
      InsoliteImage img = new InsoliteImage();
      img.setId(o.optInt("id"));
      img.setFileName(o.optString("file_name"));
      String userName = o.optString("full_name");
      if (userName != null)
        userName = EmojiUtilities.softbank2unified(userName);
      img.userName = userName;
      img.setNbLikes(o.optInt("nb_likes"));
      // The comment count comes from the "nb_comments_new" key.
      img.setNbComments(o.optInt("nb_comments_new"));
      img.setNbDislikes(o.optInt("nb_dislikes"));
      img.setUserId(o.optInt("id_user"));
      img.setDatePub(o.optString("date_pub"));
      img.setDateAdd(o.optString("date_add"));
      img.setAccepted(o.optInt("accepted") == 1);
      img.firstCommentId = o.optInt("id_first_comment", 0);
      // A single "liked" value drives both flags: 1 sets isLiked, -1 sets isDisliked, and 0 or any
      // other value leaves both false.
      int liked = o.optInt("liked", 0);
      img.isLiked = liked == 1;
      img.isDisliked = liked == -1;
      return img;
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

  public int getNbComments()
  {
    return nbComments;
  }

  public void setNbComments(int nbComments)
  {
    this.nbComments = nbComments;
  }

  public int getUserId()
  {
    return userId;
  }

  public void setUserId(int userId)
  {
    this.userId = userId;
  }

  public String getDateAdd()
  {
    return emptyIfNull(dateAdd);
  }

  public void setDateAdd(String dateAdd)
  {
    this.dateAdd = dateAdd;
  }

  public String getDatePub()
  {
    return emptyIfNull(datePub);
  }

  public void setDatePub(String datePub)
  {
    this.datePub = datePub;
  }

  public String getFileName()
  {
    return emptyIfNull(fileName);
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public String getUserName()
  {
    return emptyIfNull(userName);
  }

  public void setUserName(String userName)
  {
    this.userName = EmojiUtilities.softbank2unified(userName);
  }

  public int getNbLikes()
  {
    return nbLikes;
  }

  public void setNbLikes(int nbLikes)
  {
    this.nbLikes = nbLikes;
  }

  public int getNbDislikes()
  {
    return nbDislikes;
  }

  public void setNbDislikes(int nbDislikes)
  {
    this.nbDislikes = nbDislikes;
  }

  public boolean isAccepted()
  {
    return accepted;
  }

  public void setAccepted(boolean accepted)
  {
    this.accepted = accepted;
  }

  public boolean isPublished()
  {
    // A null, empty or "0000-00-00 00:00:00" datePub means the image is not published.
    return datePub != null && datePub.length() > 0 && !datePub.equals("0000-00-00 00:00:00");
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

  /**
   * Shows datePub once the image is published and dateAdd otherwise, so an image whose datePub is
   * "0000-00-00 00:00:00" displays dateAdd.
   */
  public String getDateToDisplay()
  {
    if (isPublished())
    {
      return getDatePub();
    }
    return getDateAdd();
  }


  public int getFirstCommentId()
  {
    return firstCommentId;
  }

  public boolean isLiked()
  {
    return isLiked;
  }

  public boolean isDisliked()
  {
    return isDisliked;
  }

  // Parcelable implementation
  @Override
  public int describeContents()
  {
    // Returning 0 declares that the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(versionParcel);
    dest.writeInt(id);
    dest.writeString(fileName);
    dest.writeString(userName);
    dest.writeInt(nbLikes);
    dest.writeInt(nbDislikes);
    dest.writeInt(nbComments);
    dest.writeInt(userId);
    dest.writeString(dateAdd);
    dest.writeString(datePub);
    // Booleans travel as 1 or 0, matching the == 1 tests in createFromParcel.
    dest.writeInt((accepted ? 1 : 0));
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeInt(firstCommentId);
    dest.writeInt(isLiked ? 1: 0);
    dest.writeInt(isDisliked ? 1: 0);
  }
}
