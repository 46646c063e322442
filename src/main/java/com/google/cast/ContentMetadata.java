/*
 * Mutable holder for a content item's title, image URI and free-form JSON info; every field starts
 * null and stays so until its setter runs, and getters return the stored references directly.
 */
package com.google.cast;

import android.net.Uri;

import org.json.JSONObject;

public class ContentMetadata {
  private JSONObject contentInfo;

  private String title;

  private Uri imageUrl;

  public ContentMetadata() {
    contentInfo = null;
    title = null;
    imageUrl = null;
  }

  public JSONObject getContentInfo() {
    return contentInfo;
  }

  public Uri getImageUrl() {
    return imageUrl;
  }

  public String getTitle() {
    return title;
  }

  public void setContentInfo(JSONObject contentInfo) {
    this.contentInfo = contentInfo;
  }

  public void setImageUrl(Uri imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
