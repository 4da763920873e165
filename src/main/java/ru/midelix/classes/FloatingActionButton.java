/*
 * A round button drawn over an activity's content. Builder collects the icon, colour, gravity,
 * margins and size, and create() builds the view and adds it to the activity's content frame. Show
 * and hide only flip the visibility of that one view, so a button is built once and reused.
 */
package ru.midelix.classes;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A round button floating over the activity's content. Builder.create() puts it on the window;
 * hiding keeps it there, so showing it again needs no new button.
 */
public class FloatingActionButton extends ImageView {

    /**
     * Private, so every button goes through Builder.create(), which also attaches it to the
     * window.
     */
    private FloatingActionButton(Activity activity) {
        super(activity);
    }

    public void showFloatingActionButton() {
        setVisibility(VISIBLE);
    }

    public void hideFloatingActionButton() {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the frame.
        setVisibility(GONE);
    }

    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        private int color;
        /**
         * Without withGravity the button sits in the bottom end corner.
         */
        private int gravity = Gravity.END | Gravity.BOTTOM;
        /**
         * Width and height in pixels, as FrameLayout.LayoutParams takes them; the button is
         * square.
         */
        private int size = 100;
        private int left, top, right, bottom;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            this.color = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }

        public Builder withButtonSize(int size) {
            this.size = size;
            return this;
        }

        /**
         * Each call builds and attaches a new view, so calling it twice puts two buttons on
         * screen.
         */
        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            button.setBackground(circle);
            button.setImageDrawable(drawable);
            // CENTER_INSIDE shrinks a large icon to fit the circle but never enlarges a small one.
            button.setScaleType(ScaleType.CENTER_INSIDE);
            // The content view is a FrameLayout, so these params let gravity place the button.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
            params.setMargins(left, top, right, bottom);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
