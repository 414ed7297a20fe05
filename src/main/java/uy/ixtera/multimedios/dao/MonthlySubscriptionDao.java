/*
 * Stores monthly subscriptions as one JSON array in SharedPreferences, with lookup by abonoId,
 * insert-or-replace, a newest-first listing and removal. Every read goes through
 * getMonthlySubscriptions, which parses the whole array with Gson. Every write replaces the whole
 * array through setMonthlySubscriptions. So each change reads the full list, edits it in memory
 * and writes it all back. The preferences file name has the same value as TicketDao's, so both
 * lists share one file under different keys.
 */
package uy.ixtera.multimedios.dao;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uy.ixtera.multimedios.model.MonthlySubscription;

public class MonthlySubscriptionDao {

    /**
     * Name of the SharedPreferences file opened by every method in this class.
     */
    public static String SS_KEY = "t2parking_db";
    /**
     * Key inside that file under which the JSON array of subscriptions is kept.
     */
    public static final String MONTHLY_SUBSCRIPTIONS = "monthly_subscription";

    /**
     * Linear search of the stored list; returns the first record whose abonoId equals the
     * argument, or null when none matches or nothing is stored.
     */
    @Nullable
    public static MonthlySubscription getMonthlySubscription(Context ctx, String abonoId) {
        List<MonthlySubscription> monthlySubscriptions = MonthlySubscriptionDao.getMonthlySubscriptions(ctx, MonthlySubscriptionDao.SS_KEY,
                MonthlySubscriptionDao.MONTHLY_SUBSCRIPTIONS);
        for (MonthlySubscription v : monthlySubscriptions) {
            if (v.getAbonoId().equals(abonoId)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Inserts or replaces by abonoId and writes the full list back in both branches. Returns true
     * whatever the commit result was, because the value from setMonthlySubscriptions is not used.
     */
    public static boolean setMonthlySubscription(Context context, MonthlySubscription monthlySubscription) {
        List<MonthlySubscription> monthlySubscriptionlist = MonthlySubscriptionDao.getMonthlySubscriptions(context,
                MonthlySubscriptionDao.SS_KEY, MonthlySubscriptionDao.MONTHLY_SUBSCRIPTIONS);
        for (MonthlySubscription v : monthlySubscriptionlist) {
            if (v.getAbonoId().equals(monthlySubscription.getAbonoId())) {
                // Removing inside the for-each works only because the method returns before the
                // iterator advances again. The replacement is appended, so an updated record moves
                // to the end of the stored list.
                monthlySubscriptionlist.remove(v);
                monthlySubscriptionlist.add(monthlySubscription);
                MonthlySubscriptionDao.setMonthlySubscriptions(context, monthlySubscriptionlist);
                return true;
            }
        }
        monthlySubscriptionlist.add(monthlySubscription);
        MonthlySubscriptionDao.setMonthlySubscriptions(context, monthlySubscriptionlist);
        return true;
    }

    public static List<MonthlySubscription> getAllMonthlySubscriptions(Context context) {
        List<MonthlySubscription> monthlySubscriptionList = getMonthlySubscriptions(context, SS_KEY, MONTHLY_SUBSCRIPTIONS);
        // Returns 1 when lhs is older and -1 when it is newer, giving newest-first order. Example:
        // lhs 2023/11 against rhs 2024/2 returns 1 at the first year check, so 2024/2 sorts first;
        // lhs 2024/5 against rhs 2024/2 returns -1 from the month check.
        Collections.sort(monthlySubscriptionList, new Comparator<MonthlySubscription>() {
            @Override
            public int compare(MonthlySubscription lhs, MonthlySubscription rhs) {
                if (lhs.getYear() < rhs.getYear()) {
                    return 1;
                } else if (lhs.getYear() == rhs.getYear()) {
                    if (lhs.getMonth() < rhs.getMonth()) {
                        return 1;
                    }
                }
                if (lhs.getYear() > rhs.getYear()) {
                    return -1;
                } else if (lhs.getYear() == rhs.getYear()) {
                    if (lhs.getMonth() > rhs.getMonth()) {
                        return -1;
                    }
                }
                // Same year and month; Collections.sort is stable, so such records keep their
                // stored order.
                return 0;
            }
        });
        return monthlySubscriptionList;
    }

    /**
     * Overwrites the stored value with the serialised list; mode 0 is Context.MODE_PRIVATE, and
     * commit writes synchronously and returns whether it succeeded.
     */
    public static boolean setMonthlySubscriptions(Context context, List<MonthlySubscription> monthlySubscriptions) {
        SharedPreferences prefs = context.getSharedPreferences(SS_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MONTHLY_SUBSCRIPTIONS, new Gson().toJson(monthlySubscriptions));
        return editor.commit();
    }

    /**
     * The keys are parameters, but every caller in this class passes SS_KEY and
     * MONTHLY_SUBSCRIPTIONS.
     */
    public static List<MonthlySubscription> getMonthlySubscriptions(Context context, String prefsKey, String subscriptionsKey) {
        SharedPreferences prefs = context.getSharedPreferences(prefsKey, 0);
        List<MonthlySubscription> monthlySubscription = new Gson()
                .fromJson(prefs.getString(subscriptionsKey, ""), new TypeToken<List<MonthlySubscription>>() {
                }.getType());
        // A null or empty parse result is replaced by a new ArrayList, so callers never receive
        // null and can add to the list.
        if (monthlySubscription == null || monthlySubscription.isEmpty()) {
            monthlySubscription = new ArrayList<>();
        }
        return monthlySubscription;
    }



    public static boolean cleanMonthlySubscriptions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SS_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(MonthlySubscriptionDao.MONTHLY_SUBSCRIPTIONS);
        // apply writes asynchronously, so the true returned here says nothing about whether the
        // removal reached storage.
        editor.apply();
        return true;
    }
}
