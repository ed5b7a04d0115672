/*
 * Pages advance on a timer run by a Handler on the main thread. startAutoScroll posts scrollTask
 * after interval, and scrollTask moves one page and posts itself again, so the loop runs until
 * stopAutoScroll or a detach removes it. isAutoScroll records that scrolling is wanted, which lets
 * onAttachedToWindow resume it. isStopByTouch records a pause caused by a finger, so lifting the
 * finger resumes only that pause.
 */
package fenritro.com.fenritro.autosliding_pager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that moves to the next page every interval. With cycle on it wraps from the last
 * page to the first; with stop-when-touch on, a touch stops it and lifting the finger restarts it.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Delay in milliseconds between pages, read again at each repost, so a new value applies from
     * the next step.
     */
    private long interval = 3000;
    private boolean cycle = false;
    private boolean stopScrollWhenTouch = true;
    /**
     * True while scrolling is wanted; onAttachedToWindow restarts the timer when this is set.
     */
    private boolean isAutoScroll = false;
    /**
     * Set only when a touch-down paused running scrolling, so lifting a finger never starts
     * scrolling that was off.
     */
    private boolean isStopByTouch = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Calling it again only restarts the one timer, so a rebound row never stacks timers.
    public void startAutoScroll() {
        isAutoScroll = true;
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    /**
     * With 3 pages and page 2 showing, next is 3, which is not below the count: with cycle on it
     * jumps to 0 without animation, otherwise the page stays and the timer keeps ticking.
     */
    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1)
            return;
        int next = getCurrentItem() + 1;
        if (next >= adapter.getCount()) {
            if (!cycle)
                return;
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
                isStopByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStopByTouch) {
                isStopByTouch = false;
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending post so the handler keeps no task for a detached view; isAutoScroll
        // stays set so that reattaching resumes.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAutoScroll)
            startAutoScroll();
    }
}
