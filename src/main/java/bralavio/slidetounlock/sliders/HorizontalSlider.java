package bralavio.slidetounlock.sliders;

import bralavio.slidetounlock.ISlidingData;

/**
 * Left to right: the horizontal drag distance over the track length (the layout's width minus
 * the child's width). Dragging left gives 0.
 */
public class HorizontalSlider implements ISlider {

    @Override
    public float getPercentage(ISlidingData a_data, int a_x, int a_y) {
        int l_track = a_data.getWidth() - a_data.getChild().getWidth();
        if (l_track <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (a_x - a_data.getStartX()) / (float) l_track));
    }
}
