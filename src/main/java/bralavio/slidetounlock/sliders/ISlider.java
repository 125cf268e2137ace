package bralavio.slidetounlock.sliders;

import bralavio.slidetounlock.ISlidingData;

/**
 * Turns a touch position into the slide percentage, 0 at the touch start.
 */
public interface ISlider {

    float getPercentage(ISlidingData a_data, int a_x, int a_y);
}
