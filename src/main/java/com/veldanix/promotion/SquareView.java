/*
 * Builds the square as a FrameLayout placed over the activity's content. It holds two children of
 * equal size, both centred and rotated: the placeholder underneath and the TextureView on top. The
 * video view is moved only by translation, so SetSquarePosition can hide or show it without a new
 * layout, while HideSquare detaches the whole square. VideoSurfaceAndImageViewSetup must run
 * before GetVideoView or SetSquarePosition, because videoView stays null until it does.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The square on the activity's content: a box at (x, y) holding a placeholder image and, centred
 * and rotated, the TextureView that the video plays on. The video view waits out of sight until
 * SetSquarePosition brings it into the box.
 */
public class SquareView extends FrameLayout {
    /**
     * A translation this large puts the video view far outside the square, so it is laid out but
     * never seen.
     */
    private static final float OUT_OF_SIGHT = -100000;

    private final Activity activity;
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final float rotation;
    /**
     * Size of each child. The children are centred, so a child bigger than width by height is cut
     * off at the square's edges.
     */
    private final float childWidth;
    private final float childHeight;
    private TextureView videoView;

    public SquareView(Activity _activity, float _x, float _y, float _width, float _height, float _rotation, float _childWidth, float _childHeight) {
        super(_activity);
        activity = _activity;
        x = _x;
        y = _y;
        width = _width;
        height = _height;
        rotation = _rotation;
        childWidth = _childWidth;
        childHeight = _childHeight;
    }

    public void VideoSurfaceAndImageViewSetup() {
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.square_placeholder);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setRotation(rotation);
        // Added first, so that the video view added next draws above it.
        addView(imageView, new LayoutParams((int) childWidth, (int) childHeight, Gravity.CENTER));

        videoView = new TextureView(activity);
        videoView.setRotation(rotation);
        addView(videoView, new LayoutParams((int) childWidth, (int) childHeight, Gravity.CENTER));
        // Starts out of sight with zero elevation, so only the placeholder shows.
        SetSquarePosition(OUT_OF_SIGHT, OUT_OF_SIGHT, 0);

        // x and y place the square itself; the video view's translations are measured from its
        // centred spot inside the square.
        setX(x);
        setY(y);
        activity.addContentView(this, new ViewGroup.LayoutParams((int) width, (int) height));
    }

    public TextureView GetVideoView() {
        return videoView;
    }

    /**
     * Sets translation, not position, so (0, 0, z) brings the video back to the centre of the
     * square, and z lifts it by elevation.
     */
    public void SetSquarePosition(float _x, float _y, float _z) {
        videoView.setTranslationX(_x);
        videoView.setTranslationY(_y);
        videoView.setTranslationZ(_z);
    }

    public void HideSquare() {
        // Does nothing once the square has already been removed.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
