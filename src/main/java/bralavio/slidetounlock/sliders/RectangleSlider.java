package bralavio.slidetounlock.sliders;

import bralavio.slidetounlock.ISlidingData;

/**
 * Right and down: the percentage is the larger of the horizontal and vertical percentages, so
 * reaching either far side of the rectangle completes the slide.
 */
public class RectangleSlider implements ISlider {

    protected final VerticalSlider mVerticalSlider = new VerticalSlider();
    protected final HorizontalSlider mHorizontalSlider = new HorizontalSlider();

    @Override
    public float getPercentage(ISlidingData a_data, int a_x, int a_y) {
        return Math.max(mVerticalSlider.getPercentage(a_data, a_x, a_y),
                mHorizontalSlider.getPercentage(a_data, a_x, a_y));
    }
}
