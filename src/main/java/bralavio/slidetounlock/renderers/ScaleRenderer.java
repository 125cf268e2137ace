package bralavio.slidetounlock.renderers;

import android.view.View;

import bralavio.slidetounlock.ISlidingData;

/**
 * Moves the child along the track, left to right, and makes it grow as it goes: at 0 it is at its
 * start with its own size, at 1 it is at the end of the track and a quarter bigger.
 */
public class ScaleRenderer implements IRenderer {

    private static final float MAX_GROWTH = 0.25f;

    @Override
    public void render(ISlidingData a_data, float a_percentage) {
        View l_child = a_data.getChild();
        float l_scale = 1 + (a_percentage * MAX_GROWTH);
        l_child.setScaleX(l_scale);
        l_child.setScaleY(l_scale);
        l_child.setTranslationX(a_percentage * (a_data.getWidth() - l_child.getWidth()));
    }
}
