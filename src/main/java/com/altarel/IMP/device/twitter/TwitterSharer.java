/*
 * Posts tweets for a connected twitter device, either text only or with photos, and reports the
 * outcome to a share callback. Text goes straight to TwitterAsyncTask. For photos, sharePhotos
 * walks the media list from the given index down to 0, resolving each item's asset and loading its
 * image one at a time. shareWithPhotos then runs TwitterPhotosAsyncTask, which uploads the images
 * and posts one status with their media ids. Both tasks post on a background thread and report on
 * the UI thread through the shared callback field, which each share call overwrites.
 */
package com.altarel.IMP.device.twitter;

import android.os.AsyncTask;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestDelegate;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.share.ShareException;
import com.altarel.util.Logger;

import java.util.List;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;

public class TwitterSharer {
    private TwitterClient twitter;
    /**
     * Set by share and shareWithPhotos and read later by the tasks' reportResult, so the callback
     * in place when a task finishes is the one that is told.
     */
    private TwitterDevice.ShareCallback callback;
    private TwitterDevice device;

    public TwitterSharer(TwitterDevice device) {
        this.twitter = TwitterClient.getInstance();
        this.device = device;
    }

/**
 * 注释;//分享
 */
    public void share(String statusText, TwitterDevice.ShareCallback callback) {
        this.callback = callback;
        // When the device is not connected, the callback is told at once and no task starts;
        // callback must be non-null on this path.
        if (this.device.isConnected()) {
            TwitterAsyncTask task = new TwitterAsyncTask();
            // Passing a String[] as the varargs argument makes it the params array itself, which
            // lets doInBackground cast params back to String[].
            task.execute(new String[] { statusText });
        } else {
            this.callback.onShareComplete(this.device, new Exception(
                    "Sharing failed because twitter device isn't connected"));
        }
    }

/**
 * 注释;//分享图片
 */
    public void sharePhotos(final List<MediaItem> mediaItems, final List<Image> images,
            final int index, final String statusText, final TwitterDevice.ShareCallback callback) {
        // Recursion ends once index drops below 0, after each item from the starting index down to
        // 0 has an image. Images are therefore added in reverse: starting at 2 with three items
        // yields images for items 2, 1, then 0.
        if (index < 0) {
            shareWithPhotos(mediaItems, images, statusText, callback);
        } else {
            MediaItem item = mediaItems.get(index);
            final int nextIndex = index - 1;
            item.resolvePlayableAsset(-1, false, 2048,
                    2048, new MediaItem.PlayableAssetDelegate() {

                        @Override
                        public void mediaItemDidResolvePlayableAsset(MediaItem mediaItem,
                                MediaItem.ResolvedAsset asset, Exception exception) {
                            // A failure stops the chain and reports once; nothing is posted, and a
                            // null callback is simply skipped.
                            if (exception != null) {
                                if (callback != null) {
                                    callback.onShareComplete(TwitterSharer.this.device, exception);
                                }
                            } else {
                                // Images are fetched without the cache, at the same 2048 bounds
                                // used when resolving the asset.
                                final ImageRequestOptions options = new ImageRequestOptions();
                                options.setUseCache(false);
                                options.setPriority(0);
                                ImageManager.getInstance()
                                        .requestImage(asset.getUrl(), 2048,
                                                2048, 1,
                                                options, new ImageRequestDelegate() {
                                                    @Override
                                                    public void imageRequestDidComplete(
                                                            ImageRequest imgRequest, Image image,
                                                            Throwable throwable) {
                                                        if (throwable != null) {
                                                            if (callback != null) {
                                                                callback.onShareComplete(
                                                                        TwitterSharer.this.device,
                                                                        new Exception(
                                                                                "Unable to obtain bitmap from ImageManager"));
                                                            }
                                                        } else {
                                                            images.add(image);
                                                            // The next item is requested only after this image
                                                            // arrives, so the loads run one after another.
                                                            sharePhotos(mediaItems, images, nextIndex,
                                                                    statusText, callback);
                                                        }
                                                    }
                                                });
                            }
                        }
                    });
        }
    }

/**
 * 注释;//分享图片
 */
    private void shareWithPhotos(List<MediaItem> mediaItems, List<Image> images, String statusText,
            TwitterDevice.ShareCallback callback) {
        this.callback = callback;
        if (this.device.isConnected()) {
            TwitterPhotosAsyncTask task = new TwitterPhotosAsyncTask();
            // The argument order is fixed: postWithPhotos reads the text, the images and the media
            // items from positions 0, 1 and 2.
            task.execute(statusText, images, mediaItems);
        } else {
            this.callback.onShareComplete(this.device, new Exception(
                    "Sharing failed because twitter device isn't connected"));
        }
    }

    class TwitterAsyncTask extends AsyncTask {
/**
 * 注释;//分享到twitter
 */
        @Override
        protected Object doInBackground(Object[] params) {
            return postStatus((String[]) params);
        }

/**
 * 注释;//分享完毕
 */
        @Override
        protected void onPostExecute(Object result) {
            // The result is null on success, or the TwitterException caught in the background.
            reportResult((TwitterException) result);
        }

/**
 * 注释;//分享内容
 */
        protected TwitterException postStatus(String... params) {
            TwitterException error = null;
            final String statusText = params[0];
            StatusUpdate status = new StatusUpdate(statusText);

            try {
                // Runs on the background thread; a TwitterException is captured and returned
                // instead of thrown.
                twitter4j.Status s = twitter.getTwitter().updateStatus(status);
                Logger.info("RP-Twitter", "id = " + s.getId());
            } catch (TwitterException e) {
                error = e;
                Logger.error("RP-Twitter", error.getMessage());
            }
            return error;
        }

/**
 * 注释;//向UI线程推送消息
 */
        protected void reportResult(TwitterException result) {

            super.onPostExecute(result);
            // A null result means success. Error codes 186 and 187 become a ShareException with
            // codes 4 and 2; every other error becomes a plain Exception carrying the Twitter
            // message.
            if (result == null) {
                callback.onShareComplete(device, null);
            } else if (result.getErrorCode() == 186) {
                callback.onShareComplete(device, new ShareException("", 4));
            } else if (result.getErrorCode() == 187) {
                callback.onShareComplete(device, new ShareException("", 2));
            } else {
                callback.onShareComplete(device, new Exception("Sharing failed, result: "
                        + result.getMessage()));
            }
        }
    }

    class TwitterPhotosAsyncTask extends AsyncTask {
/**
 * 注释;//分享线程
 */
        @Override
        protected Object doInBackground(Object[] params) {
            return postWithPhotos(params);
        }

/**
 * 注释;//分享完毕
 */
        @Override
        protected void onPostExecute(Object result) {
            reportResult((TwitterException) result);
        }

/**
 * 注释;//分享图片
 */
        protected TwitterException postWithPhotos(Object... params) {
            TwitterException error = null;
            final String statusText = (String) params[0];

            @SuppressWarnings("unchecked")
            final List<Image> images = (List<Image>) params[1];
            @SuppressWarnings("unchecked")
            final List<MediaItem> mediaItems = (List<MediaItem>) params[2];
            // One media id per loaded image, so mediaItems must hold at least as many entries as
            // images.
            int n = images.size();
            long[] mediaIds = new long[n];

            StatusUpdate status = new StatusUpdate(statusText);

            try {
                for (int i = 0; i < n; i++) {
                    final MediaItem mediaItem = mediaItems.get(i);
                    // The reversed index undoes the fill order from sharePhotos. With three
                    // images, i = 0 takes images[2], which is the image of item 0, so each
                    // uploaded file name matches its picture.
                    final Image image = images.get(n - 1 - i);
                    UploadedMedia response = twitter.getTwitter().uploadMedia(mediaItem.getFileName(),
                            TwitterClient.getInstance().toInputStream(image.getBitmap()));
                    mediaIds[i] = response.getMediaId();
                }

                // Reached only if every upload succeeded; the first TwitterException ends the
                // loop, and no status is posted.
                status.setMediaIds(mediaIds);

                twitter4j.Status s = twitter.getTwitter().updateStatus(status);
                Logger.info("RP-Twitter", "id = " + s.getId());
            } catch (TwitterException e) {
                error = e;
                Logger.error("RP-Twitter", error.getMessage());
            }
            return error;
        }

/**
 * 注释;//向UI线程推送消息
 */
        protected void reportResult(TwitterException result) {

            super.onPostExecute(result);
            // Same mapping as TwitterAsyncTask: null means success, 186 and 187 become
            // ShareException codes 4 and 2, and any other error becomes a plain Exception.
            if (result == null) {
                TwitterSharer.this.callback.onShareComplete(TwitterSharer.this.device, null);
            } else if (result.getErrorCode() == 186) {
                TwitterSharer.this.callback.onShareComplete(TwitterSharer.this.device, new ShareException("",
                        4));
            } else if (result.getErrorCode() == 187) {
                TwitterSharer.this.callback.onShareComplete(TwitterSharer.this.device, new ShareException("",
                        2));
            } else {
                TwitterSharer.this.callback.onShareComplete(TwitterSharer.this.device, new Exception(
                        "Sharing failed, result: " + result.getMessage()));
            }
        }
    }
}
