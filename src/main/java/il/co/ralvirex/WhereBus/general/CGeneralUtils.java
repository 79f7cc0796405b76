/*
 * Static helpers that turn raw values (distances, arrival timestamps, minute counts, schedule
 * strings, stop IDs, plate numbers, preference values) into display text, plus helpers that scroll
 * a view into sight inside nested NestedScrollViews. Most formatters read localized format strings
 * through CWhereBusApp.getContext(), so the application context must be ready before they are
 * called. Bus arrival countdowns are corrected for clock skew using the last server and local
 * response times kept by CServerFE. The day-name arrays are loaded lazily into static fields and
 * reused. The scroll helpers walk up the parent chain to find the outermost scroll view, then post
 * delayed work that pads its content and scrolls.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CServerFE;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CGeneralUtils {

    /**
     * Filled from resources on the first call of the matching getter and reused afterwards; seven
     * entries are expected, indexed by the modulo below.
     */
    private static String[] m_pShortDaysOfTheWeek;
    private static String[] m_pLongDaysOfTheWeek;

    public static String getDayOfWeekShortName(int pDayOfTheWeek) {
        if (m_pShortDaysOfTheWeek == null) {
            m_pShortDaysOfTheWeek = CWhereBusApp.getContext().getResources().getStringArray(R.array.days_of_the_week_short_names);
        }
        // Expects a non-negative value; values past 6 wrap around, so 9 reads index 2.
        return m_pShortDaysOfTheWeek[(pDayOfTheWeek % 7)];
    }

    public static String getDayOfWeekLongName(int pDayOfTheWeek) {
        if (m_pLongDaysOfTheWeek == null) {
            m_pLongDaysOfTheWeek = CWhereBusApp.getContext().getResources().getStringArray(R.array.days_of_the_week_full_names);
        }
        return m_pLongDaysOfTheWeek[pDayOfTheWeek % 7];
    }

    /**
     * formats distance to string that is appropriate to display to the user
     *
     * @param pDistanceInMeters the distance in meters
     * @return formatted distance string
     */
    public static String formatDistance(Integer pDistanceInMeters) {
        String pFormatted = "-";
        if (pDistanceInMeters != null) {
            // Values of 1000 and above are shown as kilometres with a fractional part, e.g. 1500
            // becomes 1.5 for the distance_km pattern; smaller values go to the metres pattern as
            // the integer itself, and null gives "-".
            if (pDistanceInMeters >= 1000) {
                double d = (double)pDistanceInMeters/1000.0;
                pFormatted = String.format(Locale.US, CWhereBusApp.getContext().getString(R.string.distance_km), d);
            } else {
                pFormatted = String.format(Locale.US, CWhereBusApp.getContext().getString(R.string.distance_meters), pDistanceInMeters);
            }
        }
        return pFormatted;
    }

    public static String formatSingleNextBusTime(Timestamp pExpectedArrivalTime, boolean pShortForm) {
        String pFormatted = null;
        if (pExpectedArrivalTime != null) {
                try {
                    Timestamp pT = new Timestamp();
                    // diffTime is the time elapsed on the device since the last response;
                    // subtracting it and the server's response time from the arrival measures the
                    // remaining time on the server's clock. Example: arrival 300000 ms after the
                    // server time, 30000 ms elapsed locally, gives 270 s, shown as 4 minutes by
                    // integer division.
                    long diffTime = pT.getTime() - CServerFE.getLastLocalResponseTime().getTime();
                    long diffSec = ((pExpectedArrivalTime.getTime() - CServerFE.getLastServerResponseTime().getTime() - diffTime) / 1000);
                    if (diffSec > 0) {
                        // 5400 s is 90 minutes; anything at or past that is shown as the
                        // an_hour_plus text instead of a count.
                        if (diffSec < 5400) {
                            if (pShortForm) {

                                pFormatted = String.format(Locale.US, CWhereBusApp.getContext().getString(R.string.duration_minutes_short), (diffSec / 60));
                            } else {
                                pFormatted = String.format(Locale.US, "%d", (diffSec / 60));
                            }
                        } else {
                            pFormatted = CWhereBusApp.getContext().getString(R.string.an_hour_plus);
                        }
                    } else {
                        // An arrival at or before now is shown as zero minutes, bare in long form
                        // or through the short pattern.
                        if (!pShortForm) {
                            pFormatted = String.format(Locale.US, "%d", 0);
                        } else {
                            pFormatted = String.format(Locale.US, CWhereBusApp.getContext().getString(R.string.duration_minutes_short), 0);
                        }
                    }

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            // Null is returned for a null timestamp or when any step above throws.
            return pFormatted;

    }

    /**
     * Combines the first two arrivals; an empty or null list yields null and a single arrival
     * yields its short form.
     */
    public static String formatNextBusTime(ArrayList<Timestamp> pArray) {
        String pFormatted = null;
        if (pArray != null) {
            if (pArray.size() > 1) {
                String pSecond = formatSingleNextBusTime(pArray.get(1), true);
                if (pSecond != null) {
                    // A literal "null" string is treated as no second value, so it is never
                    // appended.
                    if (pSecond.equals("null"))
                        pSecond = null;
                }
                // The second arrival is appended only when it is under 90 minutes away by the
                // device clock; the first is then given as a bare minute count, followed by a
                // comma and the short-form second.
                if ((pSecond != null) && (pArray.get(1).getTime() - (new Date()).getTime() < 90 * 60 * 1000)) {
                    pFormatted = formatSingleNextBusTime(pArray.get(0), false);
                    pFormatted = pFormatted + ", " + pSecond;
                } else {
                    pFormatted = formatSingleNextBusTime(pArray.get(0), true);
                }
            } else if (pArray.size() == 1) {
                pFormatted = formatSingleNextBusTime(pArray.get(0), true);
            }
        }
        return pFormatted;
    }

    public static String formatPickupDropoffTime(Integer pExpectedArrivalTime, Integer pStandardDeviation) {

        if (pExpectedArrivalTime != null) {
            // The input is minutes since midnight; taking it modulo 1440 wraps times past
            // midnight, e.g. 1505 gives hours 1 and minutes 5, printed as 01:05.
            int hours = (pExpectedArrivalTime % 1440) / 60;
            int minutes = (pExpectedArrivalTime % 60);
            if (MainActivity.isLongFormatScheduledTimesEnabled() && pStandardDeviation != null && pStandardDeviation.intValue() > 0) {
                return String.format(Locale.US, "%02d:%02d\u00B1%d", hours, minutes, pStandardDeviation);
            } else {
                return String.format(Locale.US, "%02d:%02d", hours, minutes);
            }
        } else {
            return "-";
        }
    }

    public static String formatDurationFromMinutes(int pMinutes) {
        String pStr;
        // Any value under 2, including zero or negative, uses the one-minute text.
        if (pMinutes < 2) {
            pStr = CWhereBusApp.getContext().getString(R.string.duration_one_minute);
        } else if (pMinutes < 60) {
            pStr = String.format(Locale.US, CWhereBusApp.getContext().getString(R.string.duration_minutes), pMinutes);
        } else if (pMinutes == 60) {
            pStr = CWhereBusApp.getContext().getString(R.string.duration_one_hour);
        } else if (pMinutes < 120) {
            // The compound assignment passes only the leftover minutes, e.g. 75 gives 15 for the
            // one-hour-and-minutes pattern.
            pStr = String.format(Locale.US, CWhereBusApp.getContext().getString(R.string.duration_one_hour_and_minutes), pMinutes %= 60);
        } else if (pMinutes == 120) {
            pStr = CWhereBusApp.getContext().getString(R.string.duration_two_hours);
        } else {
            // Beyond two hours both parts are split out, e.g. 150 gives 2 hours and 30 minutes.
            pStr = String.format(Locale.US, CWhereBusApp.getContext().getString(R.string.duration_hours_and_minutes), (pMinutes / 60), (pMinutes % 60));
        }
        return pStr;
    }

    public static String formatDateYYYYmmdd(Timestamp pTimestamp) {
        Calendar pCalendar = Calendar.getInstance();
        pCalendar.setTimeInMillis(pTimestamp.getTime());
        // Calendar months are zero-based, hence the +1; the date uses the device's default time
        // zone.
        return String.format(Locale.US, "%04d%02d%02d", pCalendar.get(Calendar.YEAR), pCalendar.get(Calendar.MONTH) + 1, pCalendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String formatTimeHHMM(Timestamp pTimestamp) {
        Calendar pCalendar = Calendar.getInstance();
        pCalendar.setTimeInMillis(pTimestamp.getTime());
        return String.format(Locale.US, "%02d:%02d", pCalendar.get(Calendar.HOUR_OF_DAY), pCalendar.get(Calendar.MINUTE));
    }

    public static String formatTimeHHMMss(Timestamp pTimestamp) {
        Calendar pCalendar = Calendar.getInstance();
        pCalendar.setTimeInMillis(pTimestamp.getTime());
        return String.format(Locale.US, "%02d:%02d:%02d", pCalendar.get(Calendar.HOUR_OF_DAY), pCalendar.get(Calendar.MINUTE), pCalendar.get(Calendar.SECOND));
    }

    public static String formatTimeHHMMWithSDev(Timestamp pTimestamp) {
        Calendar pCalendar = Calendar.getInstance();
        pCalendar.setTimeInMillis(pTimestamp.getTime());
        // The seconds field is printed after a ± sign as a deviation, e.g. 10:15:03 becomes
        // 10:15±3; zero seconds or the long format being off gives plain HH:MM.
        if (pCalendar.get(Calendar.SECOND) > 0 && MainActivity.isLongFormatScheduledTimesEnabled()) {
            return String.format(Locale.US, "%02d:%02d\u00B1%d", pCalendar.get(Calendar.HOUR_OF_DAY), pCalendar.get(Calendar.MINUTE), pCalendar.get(Calendar.SECOND));
        } else {
            return String.format(Locale.US, "%02d:%02d", pCalendar.get(Calendar.HOUR_OF_DAY), pCalendar.get(Calendar.MINUTE));
        }
    }

    /**
     * Every ancestor is visited and the last NestedScrollView found, the outermost, is kept; its
     * vertical scroll is returned, or 0 when there is none.
     */
    public static int getParentScrollViewScrollY(View pTargetView) {
        ViewParent pView = pTargetView.getParent();
        NestedScrollView pScrollView = null;
        int offset = 0;
        try {
            if (pView != null) {
                while (pView != null)
                {
                    if (pView instanceof NestedScrollView) {
                        pScrollView = (NestedScrollView) pView;
                    }
                    pView = pView.getParent();
                }
                if (pScrollView != null) {
                    offset = pScrollView.getScrollY();
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return offset;
    }

    /**
     * Scrolls the outermost scroll view enclosing pScrollView, offset by pScrollView's position
     * within it, so that pView becomes visible.
     */
    public static void scrollIntoView(View pView, NestedScrollView pScrollView) {
        ViewParent pView_, pTargetView;
        pTargetView = pScrollView.getParent();
        pView_ = pScrollView;
        int topOffset = 0;
        try {
            //finding the outermost scroll view
            while (pTargetView != null)
            {
                if (pTargetView instanceof NestedScrollView) {
                    pView_ = (NestedScrollView) pTargetView;
                }
                pTargetView = pTargetView.getParent();
            }


            // When an outer scroll view exists, the tops of pScrollView and each View between it
            // and the outer one are summed, giving its offset inside the outer content; e.g. tops
            // of 40 and 120 give 160.
            if (!pView_.equals(pScrollView)) {
                topOffset = pScrollView.getTop();
                pTargetView = pScrollView.getParent();
                while (!pTargetView.equals(pView_)) {
                    if (pTargetView instanceof View) {
                        topOffset += ((View) pTargetView).getTop();
                    }
                    pTargetView = pTargetView.getParent();
                }
            }
            // The 500 ms delay gives layout time to settle before padding and scrolling.
            ensureScrollToPosition(pView, (NestedScrollView)pView_, topOffset, 500);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    /**
     * With a positive delay it schedules a padding pass and also scrolls at once; with zero delay
     * it only computes and posts the scroll. pixelsToAdd shifts pView's coordinates into the
     * scroll view's content space.
     */
    private static void ensureScrollToPosition(final View pView, final NestedScrollView pScrollView, final int pixelsToAdd, long delayTime) {
        if(delayTime > 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Rect sr = new Rect();
                    pScrollView.getLocalVisibleRect(sr);
                    int viewHeight = sr.bottom - sr.top;

                    // Padding is capped at four times the view's height so the extra room below
                    // the content stays bounded.
                    int maxPadding = Math.min(pScrollView.getHeight() - viewHeight + pixelsToAdd, pView.getHeight() * 4);

                    View v = pScrollView.getChildAt(0);
                    int currentPadding = v.getPaddingBottom();

                    // Bottom padding on the first child lets the content scroll far enough to
                    // reach a view near its end; each time it grows the padding pass is scheduled
                    // again, repeating until the padding no longer grows.
                    if (maxPadding > currentPadding &&  currentPadding < (pView.getHeight() * 4)) {
                        v.setPadding(v.getPaddingLeft(),
                            v.getPaddingTop(),
                            v.getPaddingRight(),
                            maxPadding);
                        ensureScrollToPosition(pView, pScrollView, pixelsToAdd, delayTime);
                    }
                    // The scroll is repeated 50 ms later so it uses the layout that follows the
                    // new padding.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ensureScrollToPosition(pView, pScrollView, pixelsToAdd, 0);
                        }
                    }, 50 );
                }
            }, delayTime);
            // This immediate scroll runs before the delayed padding pass.
            ensureScrollToPosition(pView, pScrollView, pixelsToAdd, 0);
        } else {
            //scrolling up
            try {
                Rect pScrollingRect = new Rect();
                Rect sr = new Rect();
                pScrollView.getLocalVisibleRect(sr);
                int su = 0;
                // When the view's top is above the visible area, the scroll aligns the view's top
                // with the top edge.
                if ((pView.getTop() + pixelsToAdd) < sr.top) {
                    pScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            pScrollView.scrollTo(0, pView.getTop() + pixelsToAdd);
                        }
                    });
                    return;
                } else if ((pView.getBottom() + pixelsToAdd) > sr.bottom) {
                    //scrolling down
                    su = pView.getBottom() - sr.bottom + pView.getHeight();
                    // Scrolling down by su (the overflow plus one extra view height) would hide
                    // the view's top here, so the top is aligned instead; otherwise the scroll
                    // moves by su plus the offset.
                    if ((pView.getTop() + pixelsToAdd - su) < sr.top) {
                        pScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                pScrollView.scrollTo(0, pView.getTop() + pixelsToAdd);
                            }
                        });
                        return;
                    } else {
                        final int finalSu = su;
                        pScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                pScrollView.scrollBy(0, finalSu + pixelsToAdd);
                            }
                        });
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    //used for trip-plan displaying

    public static String formatArrivalDepartureTimeLabel(Timestamp pTimestamp) {

        //today [tomorrow] [weekday]
        //at 10:00
        Calendar pCalendar = Calendar.getInstance();
        // Times already in the past give an empty label.
        if (pTimestamp.getTime() < pCalendar.getTimeInMillis()) {
            //passing this point
            return "";
        } else {
            Calendar pCalendarTS = Calendar.getInstance();
            pCalendarTS.setTimeInMillis(pTimestamp.getTime());
            int todayWday = pCalendar.get(Calendar.DAY_OF_WEEK);
            int dayWday = pCalendarTS.get(Calendar.DAY_OF_WEEK);
            String timeStr = String.format(Locale.US, "%02d:%02d", pCalendarTS.get(Calendar.HOUR_OF_DAY), pCalendarTS.get(Calendar.MINUTE));
            String label;
            // The weekday is rebuilt as today's weekday plus whole calendar days, so it can exceed
            // 7; this is how today and tomorrow are told apart across a week boundary.
            dayWday = todayWday + daysBetween(pCalendar, pCalendarTS);
            if (dayWday == todayWday) {
                //today
                label = CWhereBusApp.getContext().getResources().getString(R.string.trip_plan_time_label_today);
                label = String.format(Locale.US, label, timeStr);
            } else if (dayWday == (todayWday + 1)) {
                //tommorow
                label = CWhereBusApp.getContext().getResources().getString(R.string.trip_plan_time_label_tommorow);
                label = String.format(Locale.US, label, timeStr);
            } else  {
                // generic label with [day of the week] and [time] ~
                label = CWhereBusApp.getContext().getResources().getString(R.string.trip_plan_time_label_onDay);
                // Calendar weekdays start at 1, so subtracting 1 gives an array index; e.g. today
                // 6 plus 3 days gives 9, index 8, wrapped to 1 by the getter.
                label  = String.format(Locale.US, label, getDayOfWeekShortName(dayWday - 1) + ", " + getDateFormat().format(pCalendarTS.getTime()), timeStr);
            }
            return label;
        }
    }

    private static int daysBetween(Calendar pFrom, Calendar pTo) {
        Calendar a = (Calendar) pFrom.clone();
        Calendar b = (Calendar) pTo.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Both copies are cut to midnight and the difference is rounded, so a 23- or 25-hour
        // daylight-saving day still counts as one day.
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
    }

    public static DateFormat getDateFormat() {
        return DateFormat.getDateInstance();
    }

    /**
     * Only weekdays are compared, so the result lies in 0..6 and a date eight days ahead reads as
     * 1; e.g. today weekday 7 and target weekday 2 gives -5, then 2.
     */
    public static int getDayOffsetSinceNow(Timestamp pTimestamp) {

        // 0 today
        // 1 tommorow
        // up to 6 days ahead
        int dayOffset = 0;
        Calendar pCalendarTS = Calendar.getInstance();
        pCalendarTS.setTimeInMillis(pTimestamp.getTime());
        int dayWday = pCalendarTS.get(Calendar.DAY_OF_WEEK);
        pCalendarTS = Calendar.getInstance();
        int todayWday = pCalendarTS.get(Calendar.DAY_OF_WEEK);
        dayOffset = dayWday - todayWday;
        if (dayOffset < 0) {
            dayOffset = 7 + dayOffset;
        }
        return dayOffset;
    }

    public static int dpToPixels(Context c, int dps) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Converts density-independent pixels with the display density of the given context.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dps, dm);
    }

    public static String formatPlannedTimeWithSDev(String scheduledTimeHHMMss) {
        String str = scheduledTimeHHMMss;
        if (MainActivity.isLongFormatScheduledTimesEnabled()) {
            if (str != null) {
                try {
                    // A string that already carries ± at index 5 is returned unchanged.
                    if ((str.length() > 5) && (str.indexOf("±", 5) == 5)) {
                        return str;
                    } else if (str.length() == 8) {
                        // For an 8-character "HH:MM:ss" string the seconds are read as the
                        // deviation, e.g. "10:15:07" becomes "10:15±7"; zero or an unparseable
                        // value falls through to plain HH:MM.
                        int deviation = Integer.parseInt(str.substring(6, 8));
                        if (deviation > 0) {
                            return String.format(Locale.US, "%s±%d", str.substring(0, 5), deviation);
                        }
                    }
                } catch (Exception ignored) {
                }
                if (str.length() >= 5)
                    return str.substring(0, 5);
            }
        } else if (str != null && str.length() >= 5) {
            // With the long format off only the first five characters are kept; shorter strings
            // and null pass through unchanged.
            str = str.substring(0, 5);
        }
        return str;
    }

    public static int getNearByStopsRadius() {
        //try to get the user's saved radius parameter from the shared preferences
        int res = 300;// default value is 3 (in user's parameter units)
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CWhereBusApp.getContext());
            String radiusKey = CWhereBusApp.getContext().getResources().getString(R.string.pref_radius_key);
            // The stored value is in hundreds of metres, so the default of 3 becomes 300 and a
            // stored 5 becomes 500; the failure path returns 300, already in metres.
            res = prefs.getInt(radiusKey, 3);
        } catch (Exception ex) {
            return res;
        }

        return res * 100; // the user's parameter is in hundreds of meters around user
    }
    public static int maxTripPlansToShow() {
        int res = 15;
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(CWhereBusApp.getContext());
        try {
            String key = CWhereBusApp.getContext().getResources().getString(R.string.pref_num_of_plans_key);
            // The preference is in units of five plans, so the default 6 gives 30; the failure
            // path returns 15 without scaling.
            res = prefs.getInt(key, 6);
        }  catch (Exception ex) {
            ex.printStackTrace();
            return res;
        }

        return res * 5; // the user's parameter is in units of 5 plans
    }

    public static String getGTFSStopIDToDisplay(String stopID) {
        String label = stopID;
        //if we have a prefix in front of the stop - remove it
        if (label != null) {
            // Everything up to the last underscore is dropped, e.g. "abc_123" becomes "<123>"; an
            // underscore at index 0 is kept, and null gives "<null>".
            int index = label.lastIndexOf("_");
            if (index > 0) {
                label = label.substring(index + 1);
            }
        }
        return "<" + label + ">";

    }

    public static String formatLicensePlateNumber(String pPlateNumber) {
        String pPlateNumberFormatted = "";
        if (pPlateNumber != null) {
            // Seven characters split 2-3-2 ("1234567" becomes "12-345-67") and eight split 3-2-3
            // ("12345678" becomes "123-45-678"); other lengths are returned as given and null
            // gives an empty string.
            if (pPlateNumber.length() == 7) {
                pPlateNumberFormatted = "" + pPlateNumber.substring(0, 2);
                pPlateNumberFormatted += "-";
                pPlateNumberFormatted += pPlateNumber.substring(2, 5);
                pPlateNumberFormatted += "-";
                pPlateNumberFormatted += pPlateNumber.substring(5);
            } else if (pPlateNumber.length() == 8) {
                pPlateNumberFormatted = "" + pPlateNumber.substring(0, 3);
                pPlateNumberFormatted += "-";
                pPlateNumberFormatted += pPlateNumber.substring(3, 5);
                pPlateNumberFormatted += "-";
                pPlateNumberFormatted += pPlateNumber.substring(5);
            } else {
                pPlateNumberFormatted = pPlateNumber;
            }
        }
        return pPlateNumberFormatted;
    }
}
