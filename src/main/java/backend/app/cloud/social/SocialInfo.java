/*
 * Holds one shared item's like flag, like count and comment count for SocialInfoManager. The like
 * setters are package-private, so only this package changes them, while the comment count setter
 * is public.
 */
package backend.app.cloud.social;

/** The likes and comments of one shared item, as last known. */
public class SocialInfo {
    private boolean liked;
    private int likeCount;
    private int commentCount;

    public boolean isLiked() {
        return liked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    void setLiked(boolean liked) {
        this.liked = liked;
    }

    void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
