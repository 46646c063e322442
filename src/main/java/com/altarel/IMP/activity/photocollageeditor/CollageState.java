package com.altarel.IMP.activity.photocollageeditor;

/**
 * What the user did in one collage editing session, for the collage analytics event: where the
 * editor was opened from, the collage's kind and edit, and counts of the changes made. The editor
 * fills the public fields.
 */
public class CollageState {

    public int originationId;
    public String type;
    public String editType;
    public boolean saved;
    public int photoCount;
    public int addPhotoCount;
    public int removePhotoCount;
    public int changeLayoutCount;
    public int panZoomCount;
    public float borderSize;
    public float borderRadius;
    public String borderColor;
    public String borderTexture;
    public boolean stickerSelector;
    public boolean stickerAdded;
    public int stickerCount;

    public int getOriginationId() {
        return originationId;
    }

    public String getType() {
        return type;
    }

    public String getEditType() {
        return editType;
    }

    public boolean isSaved() {
        return saved;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getAddPhotoCount() {
        return addPhotoCount;
    }

    public int getRemovePhotoCount() {
        return removePhotoCount;
    }

    public int getChangeLayoutCount() {
        return changeLayoutCount;
    }

    public int getPanZoomCount() {
        return panZoomCount;
    }

    public float getBorderSize() {
        return borderSize;
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getBorderTexture() {
        return borderTexture;
    }

    public boolean getStickerSelector() {
        return stickerSelector;
    }

    public boolean getStickerAdded() {
        return stickerAdded;
    }

    public int getStickerCount() {
        return stickerCount;
    }
}
