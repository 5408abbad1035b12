package com.lormevio.accounting.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that fills its whole area whatever the video's size, and whose sound can be set.
 */
public class ResizeVideoView extends VideoView {
    private MediaPlayer player;

    public ResizeVideoView(Context context) {
        super(context);
    }

    public ResizeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers and ignores the video's own size, so the video is
        // stretched to fill.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player is kept only through this wrapper, so setVolume works only after this
                // setter was called, even with null, and the video is prepared.
                player = mp;
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    /**
     * Sets the sound from 0 (off) to 1; it takes effect once the video is prepared.
     */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }
}
