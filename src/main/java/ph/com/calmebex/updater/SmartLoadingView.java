/*
 * An ImageView that plays the smart_loading_animation drawable as its background while it is
 * visible. The constructor starts it at once, and setVisibility stops it on GONE or INVISIBLE and
 * restarts it on VISIBLE. startAnimation sets mAnimation, and stopAnimation stops it and clears
 * it.
 */
package ph.com.calmebex.updater;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartLoadingView extends ImageView {

    private AnimationDrawable mAnimation;

    public SmartLoadingView(final Context context) {
        this(context, null);
    }

    public SmartLoadingView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, so each new view tries to start the animation immediately,
     * but only if it is visible.
     */
    public SmartLoadingView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);

        startAnimation(true);
    }

    void startAnimation(boolean fromInit) {
        if (getVisibility()==VISIBLE) {
            setBackgroundResource(R.drawable.smart_loading_animation);
            mAnimation = (AnimationDrawable) getBackground();

            // Only the call from the constructor on API level 10 or lower waits 100 ms before
            // starting; every other call starts at once.
            if (fromInit && Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
                // On older platform versions, start the animation after a short delay
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAnimation.start();
                    }
                }, 100);
            } else {
                mAnimation.start();
            }
        }
    }

    /**
     * Stops mAnimation if startAnimation has set it. Afterwards mAnimation is null until the next
     * start.
     */
    void stopAnimation() {
        if (mAnimation != null) {
            mAnimation.stop();
        }
        mAnimation = null;
        clearAnimation();
    }

    @Override
	public void setVisibility(int v) {
        // A call with the current visibility does nothing, so the animation is not restarted or
        // stopped twice.
        if (getVisibility()!=v) {
            super.setVisibility(v);

            if (v == GONE || v == INVISIBLE) {
                stopAnimation();
            } else if (v == VISIBLE) {
                startAnimation(false);
            }
        }
    }

}
