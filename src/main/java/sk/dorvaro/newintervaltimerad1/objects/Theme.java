package sk.dorvaro.newintervaltimerad1.objects;

import android.content.Context;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

public class Theme {
    /**
     * Credit fields: string ids for the author, name and link, and a drawable id for the image.
     * Only branches that set hasCopyright to true fill them; otherwise they stay 0.
     */
    public int watchAuthor;
    public int watchName;
    public int watchImage;
    public int watchLink;
    /**
     * getTheme always sets this to true, and no design branch changes it.
     */
    public boolean showFacerepoInfo;
    public boolean hasCopyright;

    /**
     * Colour resource ids for the minutes ring's back circle, progress arc and inner fill, plus a
     * drawable id for its hand; the seconds fields below follow the same pattern.
     */
    public int minutesBackCircleColor;
    public int minutesHandBackground;
    public int minutesProgressColor;
    public int minutesInnerColor;
    public int secondsBackCircleColor;
    public int secondsHandBackground;
    public int secondsProgressColor;
    public int secondsInnerColor;
    /**
     * Drawable or colour id placed behind the large dial; it stays transparent unless a design
     * supplies its own dial image.
     */
    public int bigDialBackround;
    public int smallDialForeground;
    /**
     * A plain dp count, not a resource id: 0 by default, 30 for several designs and 50 for
     * "analog2".
     */
    public int foregroundMarginDp;
    /**
     * Portrait and landscape layout ids; only "digital" replaces the analog pair.
     */
    public int excerciseActivityLayout;
    public int excerciseActivityLayoutLand;

    public static Theme getTheme(Context c) {
        String s = Prefs.getDesign(c);
        Theme t = new Theme();
        // Defaults come first so each branch sets only what differs. For example, "fossil" changes
        // just its hands, dial and margin and keeps the transparent progress colours.
        t.excerciseActivityLayout = R.layout.activity_exercise_analog;
        t.excerciseActivityLayoutLand = R.layout.activity_exercise_analog_land;
        t.smallDialForeground = android.R.color.transparent;
        t.foregroundMarginDp = 0;
        t.bigDialBackround = android.R.color.transparent;
        t.secondsHandBackground = R.drawable.jog_white;
        t.secondsProgressColor = android.R.color.transparent;
        t.secondsInnerColor = android.R.color.transparent;
        t.secondsBackCircleColor = android.R.color.transparent;
        t.minutesHandBackground = R.drawable.jog_white;
        t.minutesProgressColor = android.R.color.transparent;
        t.minutesInnerColor = android.R.color.transparent;
        t.minutesBackCircleColor = android.R.color.transparent;
        t.hasCopyright = false;
        t.showFacerepoInfo = true;

        // Calling equals on the literal keeps a null design from Prefs out of every branch, so
        // null falls through to the defaults.
        if ("analog".equals(s)) {
            t.smallDialForeground = R.drawable.jog_back3;
            t.foregroundMarginDp = 30;
            t.secondsHandBackground = R.drawable.jog_white;
            t.secondsProgressColor = R.color.outer_circle;
            t.secondsInnerColor = android.R.color.white;
            t.secondsBackCircleColor = R.color.soft_gray;

            t.minutesHandBackground = R.drawable.jog_white;
            t.minutesProgressColor = R.color.inner_circle;
            t.minutesInnerColor = R.color.most_inner_circle;
            t.minutesBackCircleColor = android.R.color.white;
        } else if ("digital".equals(s)) {
            t.excerciseActivityLayout = R.layout.activity_exercise;
            t.excerciseActivityLayoutLand = R.layout.activity_exercise_land;
            t.smallDialForeground = R.drawable.jog_back3;
            t.foregroundMarginDp = 30;
            t.secondsProgressColor = R.color.outer_circle;
            t.secondsInnerColor = android.R.color.white;
            t.secondsBackCircleColor = R.color.soft_gray;
            t.minutesProgressColor = R.color.inner_circle;
            t.minutesInnerColor = R.color.most_inner_circle;
            t.minutesBackCircleColor = android.R.color.white;
        } else if ("maker_rojo".equals(s)) {
            t.smallDialForeground = R.drawable.watch_foreground;
            t.bigDialBackround = R.drawable.watch_dial;
            t.secondsHandBackground = R.drawable.hansglo_rojo_seconds;
            t.minutesHandBackground = R.drawable.hansglo_rojo_seconds;
            t.hasCopyright = true;
            t.watchImage = R.drawable.copyright_hansglo_rojo;
            t.watchAuthor = R.string.hansglo_sq_author;
            t.watchName = R.string.hansglo_rojo;
            t.watchLink = R.string.hansglo_sq_link;
        } else if ("maker_blulite".equals(s)) {
            t.smallDialForeground = R.drawable.hansglo_blutite_foreground;
            t.bigDialBackround = R.drawable.hansglo_blutite_back;
            t.secondsHandBackground = R.drawable.hansglo_blutite_seconds;
            t.minutesHandBackground = R.drawable.hansglo_blutite_seconds;
            t.hasCopyright = true;
            t.watchImage = R.drawable.copyright_hansglo_blulite;
            t.watchAuthor = R.string.hansglo_sq_author;
            t.watchName = R.string.hansglo_blulite;
            t.watchLink = R.string.hansglo_sq_link;
        } else if ("spiredba".equals(s)) {
            t.bigDialBackround = R.drawable.spiredba_back;
            t.secondsHandBackground = R.drawable.spiredba_seconds;
            t.minutesHandBackground = R.drawable.spiredba_minutes;
            t.hasCopyright = true;
            t.watchImage = R.drawable.copyright_spiredba;
            t.watchAuthor = R.string.hansglo_sq_author;
            t.watchName = R.string.spiredba;
            t.watchLink = R.string.hansglo_sq_link;
        } else if ("motoglow".equals(s)) {
            t.bigDialBackround = R.drawable.motoglow_back;
            t.secondsHandBackground = R.drawable.motoglow_seconds;
            t.minutesHandBackground = R.drawable.motoglow_seconds;
            t.hasCopyright = true;
            t.watchImage = R.drawable.copyright_motoglow;
            t.watchAuthor = R.string.hansglo_sq_author;
            t.watchName = R.string.motoglow;
            t.watchLink = R.string.hansglo_sq_link;
        } else if ("simpleton".equals(s)) {
            t.smallDialForeground = R.drawable.simpleton_foreground;
            t.bigDialBackround = R.drawable.simpleton_back;
            t.secondsHandBackground = R.drawable.simpleton_seconds;
            t.minutesHandBackground = R.drawable.simpleton_minutes;
            t.hasCopyright = true;
            t.watchImage = R.drawable.copyright_simpleton;
            t.watchAuthor = R.string.hansglo_sq_author;
            t.watchName = R.string.simpleton;
            t.watchLink = R.string.hansglo_sq_link;
        } else if ("watch".equals(s)) {
            t.smallDialForeground = R.drawable.watch_foreground;
            t.bigDialBackround = R.drawable.watch_dial;
            t.secondsHandBackground = R.drawable.watch_hand;
            t.minutesHandBackground = R.drawable.watch_hand;
            t.hasCopyright = true;
            t.watchImage = R.drawable.copyright_watch_hansglo;
            t.watchAuthor = R.string.hansglo_sq_author;
            t.watchName = R.string.hansglo_sq_name;
            t.watchLink = R.string.hansglo_sq_link;
        } else if ("analog2".equals(s)) {
            t.foregroundMarginDp = 50;
            t.secondsHandBackground = android.R.color.transparent;
            t.secondsProgressColor = R.color.analog2_seconds_progress;
            t.secondsBackCircleColor = R.color.analog2_seconds_back;

            t.minutesHandBackground = android.R.color.transparent;
            t.minutesProgressColor = R.color.analog2_minutes_progress;
            t.minutesInnerColor = R.color.analog2_minutes_inner;
            t.minutesBackCircleColor = R.color.analog2_minutes_back;
        } else if ("analog3".equals(s)) {
            t.secondsProgressColor = R.color.analog3_seconds_progress;
            t.secondsInnerColor = R.color.analog3_seconds_progress;
            t.secondsBackCircleColor = android.R.color.transparent;

            t.minutesProgressColor = R.color.analog3_minutes_progress;
            t.minutesInnerColor = R.color.analog3_minutes_progress;
            t.minutesBackCircleColor = android.R.color.transparent;
        } else if ("fossil".equals(s)) {
            t.secondsHandBackground = R.drawable.fossil_hand;
            t.minutesHandBackground = R.drawable.fossil_hand;
            t.bigDialBackround = R.drawable.fossil_back;
            t.foregroundMarginDp = 30;
        } else if ("mickey".equals(s)) {
            t.smallDialForeground = R.drawable.jog_back3;
            t.foregroundMarginDp = 30;
            t.secondsHandBackground = R.drawable.jog_white;
            t.secondsProgressColor = R.color.analog4_sec_outer;
            t.secondsInnerColor = R.color.analog4_sec_inner;
            t.secondsBackCircleColor = R.color.soft_gray;

            t.minutesHandBackground = R.drawable.jog_white;
            t.minutesProgressColor = R.color.analog4_min_outer;
            t.minutesInnerColor = R.color.analog4_min_inner;
            t.minutesBackCircleColor = android.R.color.white;
        } else if ("motoface".equals(s)) {
            t.bigDialBackround = R.drawable.motoface_back;
            t.secondsHandBackground = R.drawable.motoface_second;
            t.minutesHandBackground = R.drawable.motoface_minute;
        } else if ("blue".equals(s)) {
            t.bigDialBackround = R.drawable.blue_back;
            t.secondsHandBackground = R.drawable.blue_seconds;
            t.minutesHandBackground = R.drawable.blue_minutes;
        } else if ("analog5".equals(s)) {
            t.smallDialForeground = R.drawable.jog_back_no_dial;
            t.foregroundMarginDp = 30;
            t.secondsHandBackground = android.R.color.transparent;
            t.secondsProgressColor = R.color.analog5_sec_outer;
            t.secondsInnerColor = R.color.analog5_sec_inner;
            t.secondsBackCircleColor = R.color.soft_gray;
            t.minutesHandBackground = android.R.color.transparent;
            t.minutesProgressColor = R.color.analog5_min_outer;
            t.minutesInnerColor = R.color.white;
            t.minutesBackCircleColor = R.color.analog5_min_inner;
        }

        // A fresh Theme is built on every call, so changes to the returned fields do not affect
        // later calls.
        return t;
    }
}
