package bralavio.slidetounlock.sliders;

import bralavio.slidetounlock.ISlidingData;

/**
 * Top to bottom: the vertical drag distance over the track length (the layout's height minus the
 * child's height). Dragging up gives 0.
 */
public class VerticalSlider implements ISlider {

    @Override
    public float getPercentage(ISlidingData a_data, int a_x, int a_y) {
        int l_track = a_data.getHeight() - a_data.getChild().getHeight();
        if (l_track <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (a_y - a_data.getStartY()) / (float) l_track));
    }
}
