package com.altarel.IMP.emojimatics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A photo with an emoji on each face: the story keeps the photo and the faces found on it (their
 * boxes as shares of the photo, and the emoji each carries). Faces are found once, with the
 * platform's face detector, and their emoji chosen by FaceSentiment.selectEmoji from the
 * detector's score.
 */
public final class EmojimaticSource extends Story {
    public static final PropertyKey facesKey = new PropertyKey("THEME", 1L);
    private static final int MAX_FACES = 10;

    private List<FaceSentiment> faceSentiments;

    public EmojimaticSource(MediaItem source) {
        super(null, null, false);
        setMediaType(16);
        addItem(source);
        String key = "emoj://" + source.getPersistentId();
        setPersistentId(key);
        setUrl(key);
        Date now = new Date();
        setCreationDate(now);
        setModificationDate(now);
    }

    public EmojimaticSource(Map<PropertyKey, Object> properties, boolean copy) {
        super(null, properties, copy);
    }

    /** For the library, which reads a stored emojimatic into a new one. */
    public EmojimaticSource() {
        super(null, null, false);
    }

    public EmojimaticSource(long id, boolean isTransient) {
        super(id, isTransient);
    }

    @Override
    public boolean isSyncable() {
        return true;
    }

    public MediaItem getSourceItem() {
        List<MediaItem> items = getItems();
        return (items == null || items.isEmpty()) ? null : items.get(0);
    }

    /** The card's info line: the photo's title. */
    public String getInfoLine() {
        MediaItem item = getSourceItem();
        return item != null ? item.getTitle() : null;
    }

    /** The faces of the photo, read from the story or found on the photo the first time. */
    public List<FaceSentiment> getFaceSentiments() {
        if (faceSentiments == null) {
            byte[] data = getData(facesKey);
            if (data != null) {
                try {
                    faceSentiments = readFaces(data);
                } catch (IOException e) {
                    Logger.error("RP-Emojimatics", "corrupted faces", e);
                }
            }
            if (faceSentiments == null) {
                faceSentiments = detectFaces(getSourceItem());
                saveFaces();
            }
        }
        return faceSentiments;
    }

    /** Stores the faces (with the emoji now chosen for each) in the story. */
    public void saveFaces() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeInt(faceSentiments.size());
            for (FaceSentiment face : faceSentiments) {
                face.writeTo(out);
            }
            out.close();
            setData(facesKey, buffer.toByteArray());
        } catch (IOException e) {
            Logger.error("RP-Emojimatics", "unable to save faces", e);
        }
    }

    private static List<FaceSentiment> readFaces(byte[] data) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        int count = in.readInt();
        List<FaceSentiment> faces = new ArrayList<FaceSentiment>(count);
        for (int i = 0; i < count; i++) {
            faces.add(new FaceSentiment(in));
        }
        return faces;
    }

    private static List<FaceSentiment> detectFaces(MediaItem item) {
        List<FaceSentiment> result = new ArrayList<FaceSentiment>();
        URL url = item != null ? item.getUrl() : null;
        if (url == null || !url.isFile()) {
            return result;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565; // the detector reads 565 bitmaps only
        Bitmap decoded = BitmapFactory.decodeFile(url.getPath(), options);
        if (decoded == null) {
            return result;
        }
        // The detector needs an even width.
        Bitmap bitmap = (decoded.getWidth() % 2 == 0) ? decoded
                : Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth() - 1, decoded.getHeight());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int found = new FaceDetector(width, height, MAX_FACES).findFaces(bitmap, faces);
        PointF mid = new PointF();
        for (int i = 0; i < found; i++) {
            FaceDetector.Face face = faces[i];
            face.getMidPoint(mid);
            float eyes = face.eyesDistance();
            // A face is about two eye distances wide and two and a half high, centred a little
            // below the eyes.
            float faceWidth = 2f * eyes;
            float faceHeight = 2.5f * eyes;
            float left = Math.max(0f, mid.x - faceWidth / 2f);
            float top = Math.max(0f, mid.y - faceHeight * 0.4f);
            result.add(new FaceSentiment(i, faceWidth / width, faceHeight / height, left / width, top / height,
                    FaceSentiment.selectEmoji(face.confidence())));
        }
        return result;
    }
}
