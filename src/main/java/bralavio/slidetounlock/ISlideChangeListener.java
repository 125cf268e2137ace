package bralavio.slidetounlock;

/**
 * Follows a slide from its start to its end. The value goes from 0 to 1.
 */
public interface ISlideChangeListener {

    void onSlideChanged(SlideLayout a_layout, float a_value);

    void onSlideFinished(SlideLayout a_layout, boolean a_completed);

    void onSlideStart(SlideLayout a_layout);
}
