package bralavio.slidetounlock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import bralavio.slidetounlock.renderers.IRenderer;
import bralavio.slidetounlock.sliders.ISlider;

/**
 * Layout whose child (set with setChildId) is dragged by the user. The slider turns the drag into
 * a value from 0 to 1, the renderer shows it on the child, and the slide is complete when the
 * value reaches the threshold on release.
 */
public class SlideLayout extends FrameLayout implements ISlidingData {

    private final List<ISlideChangeListener> mListeners = new ArrayList<>();
    private IRenderer mRenderer;
    private ISlider mSlider;
    private int mChildId;
    private float mThreshold = 1;
    private float mValue;
    private boolean mSliding;
    private int mStartX;
    private int mStartY;

    public SlideLayout(Context a_context) {
        super(a_context);
    }

    public SlideLayout(Context a_context, AttributeSet a_attrs) {
        super(a_context, a_attrs);
    }

    public void setRenderer(IRenderer a_renderer) {
        mRenderer = a_renderer;
    }

    public void setSlider(ISlider a_slider) {
        mSlider = a_slider;
    }

    public void setChildId(int a_childId) {
        mChildId = a_childId;
    }

    /** Value from 0 to 1 that a slide must reach to count as complete. */
    public void setThreshold(float a_threshold) {
        mThreshold = a_threshold;
    }

    public void addSlideChangeListener(ISlideChangeListener a_listener) {
        mListeners.add(a_listener);
    }

    /** Puts the child back to its start, with the value at 0. */
    public void reset() {
        mValue = 0;
        mRenderer.render(this, 0);
    }

    @Override
    public View getChild() {
        return findViewById(mChildId);
    }

    @Override
    public int getStartX() {
        return mStartX;
    }

    @Override
    public int getStartY() {
        return mStartY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent a_event) {
        // Takes the touches that start on the child, even when the child is clickable.
        return a_event.getActionMasked() == MotionEvent.ACTION_DOWN && isOnChild(a_event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent a_event) {
        int l_x = (int) a_event.getX();
        int l_y = (int) a_event.getY();
        switch (a_event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnChild(a_event)) {
                    return false;
                }
                mSliding = true;
                mStartX = l_x;
                mStartY = l_y;
                for (ISlideChangeListener l_listener : mListeners) {
                    l_listener.onSlideStart(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mSliding) {
                    return false;
                }
                mValue = Math.max(0, Math.min(1, mSlider.getPercentage(this, l_x, l_y)));
                mRenderer.render(this, mValue);
                for (ISlideChangeListener l_listener : mListeners) {
                    l_listener.onSlideChanged(this, mValue);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mSliding) {
                    return false;
                }
                mSliding = false;
                // The value is the one of the last move.
                boolean l_completed = mValue >= mThreshold;
                if (!l_completed) {
                    reset();
                }
                for (ISlideChangeListener l_listener : mListeners) {
                    l_listener.onSlideFinished(this, l_completed);
                }
                return true;
            default:
                return mSliding;
        }
    }

    private boolean isOnChild(MotionEvent a_event) {
        View l_child = getChild();
        if (l_child == null) {
            return false;
        }
        // The hit rectangle follows the child's translation and scale.
        Rect l_rect = new Rect();
        l_child.getHitRect(l_rect);
        return l_rect.contains((int) a_event.getX(), (int) a_event.getY());
    }
}
