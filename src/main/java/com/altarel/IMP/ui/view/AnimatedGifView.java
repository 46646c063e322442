/*
 * setMovieGifResource decodes the resource once, first as a Movie and, only if that fails, as a
 * Bitmap. onDraw plays the movie while it has a positive size, and otherwise draws the still. The
 * movie's clock starts at the first frame drawn after a resource is set, and each movie frame asks
 * for the next one.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF resource in a loop, scaled to the view; a resource that is not a GIF shows as a
 * still image.
 */
public class AnimatedGifView extends View {
    private Movie movie;
    private Bitmap still;
    private long movieStart;

    public AnimatedGifView(Context context) {
        super(context);
        // Movie draws only into a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieGifResource(int resId) {
        InputStream in = getResources().openRawResource(resId);
        try {
            movie = Movie.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to read
            }
        }
        // The still is kept only when Movie decoding gave nothing, so at most one of movie and
        // still is set.
        still = (movie == null) ? BitmapFactory.decodeResource(getResources(), resId) : null;
        // Zero marks the clock as not started, so a newly set movie plays from its first frame at
        // the next draw.
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            // A zero duration would make the modulo below divide by zero, so 1000 ms is used
            // instead. For example, 2500 ms after start with a 1000 ms duration, setTime gets 500.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movie.setTime((int) ((now - movieStart) % duration));
            canvas.save();
            // Each axis is scaled on its own, so the movie fills the view without keeping its
            // aspect. A 100x50 movie in a 300x300 view scales by 3 and 6.
            canvas.scale(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Invalidating from inside onDraw keeps a playing view redrawing frame after frame.
            invalidate();
        } else if (still != null) {
            canvas.drawBitmap(still, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
