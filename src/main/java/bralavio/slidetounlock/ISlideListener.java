package bralavio.slidetounlock;

/**
 * Told when a slide ends, complete or not.
 */
public interface ISlideListener {

    void onSlideDone(SlideLayout a_layout, boolean a_complete);
}
