/*
 * Detects the soft keyboard from layout changes and slides the root view up by the toolbar's
 * height while the keyboard shows, then back down when it hides. The constructor sets a pixel
 * threshold and registers keyboardLayoutListener. On each global layout, that listener compares
 * the root view's full height with the visible window frame and calls onShowKeyboard or
 * onHideKeyboard. Each slide detaches the listener first and re-attaches it after the animation
 * ends, so the resize it causes is not read as a keyboard change. The top fragment may add its own
 * animators to the same set through SoftKeyboardListener.
 */
package uy.ixtera.multimedios.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class SoftKeyboardManager {
    private final AppCompatActivity mActivity;
    private View mRootView;
    private View mToolbar;

    private boolean keyboardListenersAttached = false;
    /**
     * Visible height recorded while the keyboard is shown, and -1 while it is hidden. With
     * mOriginalHeight, this makes each callback fire once per state, and again only if the visible
     * height changes within that state.
     */
    private int mNewHeight = -1;
    /**
     * Visible height recorded while the keyboard is hidden, and -1 while it is shown; showToolbar
     * restores the root view's height to this value.
     */
    private int mOriginalHeight = -1;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    System.out.println("");
                    Rect r = new Rect();

                    mRootView.getWindowVisibleDisplayFrame(r);

                    int visibleHeight = r.bottom - r.top;

                    // Example at density 2.0: a root height of 1920 px and a visible height of
                    // 1100 px give a gap of 820 px, above the 196 px threshold, so the keyboard
                    // counts as shown.
                    if (mRootView.getRootView().getHeight() - visibleHeight > maxDiff) { // if more than maxDiff, its probably a keyboard...
                        mOriginalHeight = -1;
                        if (mNewHeight == -1) {
                            mNewHeight = visibleHeight;

                            onShowKeyboard();
                        } else if (mNewHeight != visibleHeight) {
                            onShowKeyboard();
                        }
                    } else {
                        mNewHeight = -1;
                        if (mOriginalHeight == -1) {
                            mOriginalHeight = visibleHeight;

                            onHideKeyboard();
                        } else if (mOriginalHeight != visibleHeight) {
                            onHideKeyboard();
                        }
                    }
                }
            };

    public static final long ANIM_TOOLBAR_HIDE = 200;

    /**
     * Pixel threshold for the height gap: 50 dp, plus 48 dp from Lollipop on, e.g. 100 + 96 = 196
     * px at density 2.0.
     */
    private float maxDiff;

    public SoftKeyboardManager(AppCompatActivity mActivity, View mRootView, View mToolbar) {
        this.mActivity = mActivity;
        this.mRootView = mRootView;
        this.mToolbar = mToolbar;

        Resources r = mActivity.getResources();
        maxDiff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            maxDiff += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, r.getDisplayMetrics());
        }
        attachKeyboardListeners();
    }

    protected void onShowKeyboard() {
        System.out.println("onShowKeyboard");
        hideToolbar();
    }

    public void onHideKeyboard() {
        System.out.println("onHideKeyboard");
        showToolbar();
    }

    public void attachKeyboardListeners() {
        // The guard prevents adding the same listener to the view tree observer twice.
        if (keyboardListenersAttached) {
            return;
        }

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    public void detachKeyboardListeners() {
        if (keyboardListenersAttached) {

            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }

        // Reset even when nothing was attached, so the next attach always registers.
        keyboardListenersAttached = false;
    }

    private void showToolbar() {
        // Runs only if hideToolbar has left the root view shifted up.
        if (mRootView.getY() < 0) {
            // Detached before the height changes, so the relayout from requestLayout and the slide
            // do not trigger the listener mid-animation.
            detachKeyboardListeners();
            mRootView.animate().cancel();
            // Restores the full visible height that the listener recorded while the keyboard was
            // hidden.
            mRootView.getLayoutParams().height = mOriginalHeight;
            mRootView.requestLayout();

            // The hardware layer is used only for the slide; onAnimationEnd sets LAYER_TYPE_NONE
            // again.
            mRootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            ObjectAnimator anim = ObjectAnimator.ofFloat(mRootView, "y", 0).setDuration(ANIM_TOOLBAR_HIDE);

            mActivity.getSupportFragmentManager();
            // Class.isInstance returns false for null, so no callback runs when no fragment is
            // returned.
            Fragment fragment = FragmentUtils.peekFragment(mActivity);
            AnimatorSet s = new AnimatorSet();
            // The builder is handed to the fragment so its animators can be chained with, before
            // or after the slide.
            AnimatorSet.Builder b = s.play(anim);
            if (SoftKeyboardListener.class.isInstance(fragment)) {
                ((SoftKeyboardListener) fragment).onHideSoftKeyboard(b);
            }
            s.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    /* Re-attach the keyboard listeners once the root view has been laid out again */
                    mRootView.setLayerType(View.LAYER_TYPE_NONE, null);
                    mRootView.post(new Runnable() {
                        @Override
                        public void run() {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    attachKeyboardListeners();
                                }
                            });
                        }
                    });
                }
            });
            s.playTogether(anim);
            s.start();
        }
    }

    private void hideToolbar() {
        int toolbarHeight = mToolbar.getHeight();
        // Runs only if the root view is not already shifted up.
        if (mRootView.getY() >= 0) {
            detachKeyboardListeners();
            mRootView.animate().cancel();
            // The root view becomes the visible height plus the toolbar height, so after moving up
            // by the toolbar height its bottom still meets the keyboard; e.g. 1100 + 112 = 1212 px
            // with y = -112.
            mRootView.getLayoutParams().height = mNewHeight + toolbarHeight;
            mRootView.requestLayout();

            mRootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Moves the root view's y to minus the toolbar height over ANIM_TOOLBAR_HIDE
            // milliseconds.
            ObjectAnimator anim = ObjectAnimator.ofFloat(mRootView, "y", -toolbarHeight).setDuration(ANIM_TOOLBAR_HIDE);

            mActivity.getSupportFragmentManager();
            Fragment fragment = FragmentUtils.peekFragment(mActivity);
            AnimatorSet s = new AnimatorSet();
            AnimatorSet.Builder b = s.play(anim);
            if (SoftKeyboardListener.class.isInstance(fragment)) {
                ((SoftKeyboardListener) fragment).onShowSoftKeyboard(b);
            }
            s.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    /* Re-attach the keyboard listeners once the root view has been laid out again */
                    mRootView.setLayerType(View.LAYER_TYPE_NONE, null);
                    mRootView.post(new Runnable() {
                        @Override
                        public void run() {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    attachKeyboardListeners();
                                }
                            });
                        }
                    });
                }
            });
            s.playTogether(anim);
            s.start();
        }
    }

    /**
     * Implemented by a fragment that wants to join the slide; each method receives the Builder of
     * the AnimatorSet that is about to start.
     */
    public interface SoftKeyboardListener {

        void onHideSoftKeyboard(AnimatorSet.Builder builder);

        void onShowSoftKeyboard(AnimatorSet.Builder builder);
    }
}
