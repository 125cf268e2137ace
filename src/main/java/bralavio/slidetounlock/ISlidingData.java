package bralavio.slidetounlock;

import android.view.View;

/**
 * What a slider reads to compute a percentage: the layout's size, the dragged child and where the
 * touch started, in the layout's coordinates.
 */
public interface ISlidingData {

    int getWidth();

    int getHeight();

    View getChild();

    int getStartX();

    int getStartY();
}
