package bralavio.slidetounlock.sliders;

import bralavio.slidetounlock.ISlidingData;

/**
 * Based on the Pythagorean theorem: the percentage is the length of the
 * vector made of the vertical and horizontal percentages.
 */
public class RadialSlider extends RectangleSlider {

    @Override
    public float getPercentage(ISlidingData a_data, int a_x, int a_y) {
        float l_yPerc = mVerticalSlider.getPercentage(a_data, a_x, a_y);
        float l_xPerc = mHorizontalSlider.getPercentage(a_data, a_x, a_y);
        // Length of the vector of the two axis percentages: 0.6 and 0.6 give about 0.85, and 1 and
        // 1 give about 1.41.
        return (float) Math.sqrt((l_yPerc * l_yPerc) + (l_xPerc * l_xPerc));
    }
}
