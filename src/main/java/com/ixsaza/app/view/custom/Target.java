/*
 * Holds one walkthrough step: the view to highlight, the guide image, its Position and offsets,
 * and the view's window location and size. The Builder sets the inputs. build then posts a task to
 * the view that copies its measured geometry into the Target later.
 */
package com.ixsaza.app.view.custom;

import android.view.View;

public class Target {
    Position position;
    View view;
    int imageResource;
    int locationX;
    int locationY;
    int width;
    int height;
    public int xOffset;
    public int yOffset;

    /**
     * Private, so instances are created only through Builder.
     */
    private Target() {

    }

    public enum Position {
        left,
        right,
        above,
        below
    }

    public static class Builder {
        Target target = new Target();

        public Builder setView(View view) {
            target.view = view;
            return this;
        }

        public Builder setImageResource(int imageResource) {
            target.imageResource = imageResource;
            return this;
        }


        public Builder setPosition(Position position) {
            target.position = position;
            return this;
        }

        public Builder setXOffset(int xOffset) {
            target.xOffset = xOffset;
            return this;
        }

        public Builder setYOffset(int yOffset) {
            target.yOffset = yOffset;
            return this;
        }

        /**
         * setView must be called before build. The returned Target has zero location and size
         * until the posted Runnable runs after layout, so it should be drawn only after that.
         */
        public Target build() {
            // Location and size are read once the view has been laid out
            target.view.post(new Runnable() {
                @Override
                public void run() {
                    View v = target.view;
                    int[] location = new int[2];
                    // Gives window coordinates, not coordinates relative to the parent.
                    v.getLocationInWindow(location);
                    target.locationX = location[0];
                    target.locationY = location[1];
                    target.width = v.getWidth();
                    target.height = v.getHeight();
                }
            });
            return this.target;
        }
    }
}
