/*
 * Reads and navigates an activity's support FragmentManager back stack by entry name. Entry names
 * double as fragment tags: peekFragment and backToTag pass those names to findFragmentByTag. They
 * therefore work only when each transaction is added to the back stack under the same string used
 * to tag its fragment. The peek and lookup methods return null when the stack is too short, an
 * entry has no name, or no fragment has the tag.
 */
package uy.ixtera.multimedios.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {


    public static final String peekPreviuosTag(FragmentActivity currentActivity) {
        FragmentManager fragmentManager = _getFragmentManager(currentActivity);
        // Needs at least two entries. With the stack [A, B, C] and C on top, count is 3 and index
        // 1 gives B.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            final int count = fragmentManager.getBackStackEntryCount();
            final FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(count - 2);
            return backEntry.getName();
        }

        return null;
    }

    public static FragmentManager _getFragmentManager(FragmentActivity currentActivity) {
        return currentActivity.getSupportFragmentManager();
    }

    /**
     * Returns the fragment tagged with the top entry's name. It returns null when the stack is
     * empty, the top entry has no name, or no fragment carries that tag.
     */
    public static Fragment peekFragment(FragmentActivity currentActivity) {
        String tag = peekTag(currentActivity);
        if (tag != null) {
            FragmentManager fragmentManager = _getFragmentManager(currentActivity);
            return fragmentManager.findFragmentByTag(tag);
        }

        return null;
    }

    public static final String peekTag(FragmentActivity currentActivity) {
        FragmentManager fragmentManager = _getFragmentManager(currentActivity);
        if (fragmentManager.getBackStackEntryCount() > 0) {
            final int count = fragmentManager.getBackStackEntryCount();
            final FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(count - 1);
            return backEntry.getName();
        }

        return null;
    }

    public static Fragment backToTag(FragmentActivity currentActivity, String tag) {
        FragmentManager fragmentManager = _getFragmentManager(currentActivity);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // Flag 0 pops the entries above the most recent one named tag and keeps that entry.
            // The pop is scheduled rather than run at once, so the stack is unchanged when this
            // method returns.
            fragmentManager.popBackStack(tag, 0);

            return fragment;
        }

        return null;
    }


    public static Fragment find(FragmentActivity currentActivity, String tag) {
        FragmentManager fragmentManager = _getFragmentManager(currentActivity);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            return fragment;
        }

        return null;
    }

    /**
     * An instance method, unlike the others, so callers need a FragmentUtils object. It logs
     * entries from the top (highest index) down to 0 at warn level, tagged with the activity's
     * simple class name.
     */
    public final void logStack(FragmentActivity activity) {
        FragmentManager fragmentManager = _getFragmentManager(activity);

        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
                String tag = backStackEntry.getName();
                Logger.w(activity.getClass().getSimpleName(), "Stack index=" + i + " " + tag);
            }

            Logger.w(activity.getClass().getSimpleName(), "Stack Counts = " + count);
        } else {
            Logger.w(activity.getClass().getSimpleName(), "Stack is empty");
        }

    }
}
