package bralavio.slidetounlock.renderers;

import bralavio.slidetounlock.ISlidingData;

/**
 * Shows a slide percentage on the layout's child. A percentage of 0 is the child's start.
 */
public interface IRenderer {

    void render(ISlidingData a_data, float a_percentage);
}
