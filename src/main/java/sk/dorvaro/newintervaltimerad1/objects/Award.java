/*
 * Turns accumulated training statistics into medal codes, stores each code reached as a row, and
 * shows the new medals in a dialog. isAwarded reads the total, work and rest sums and the training
 * count from DB. It passes each one through getAwardAndWriteToDB, which maps the value to a code
 * with getAwardCode and inserts an Award stamped with the current time. Any result other than -1
 * opens showAwardsDialog, which loads images through getAwardImageID and finishes the host
 * Activity when OK is pressed. Awards also travel as text: toString writes id, timestamp and code,
 * and parse and importFromString read records back.
 */
package sk.dorvaro.newintervaltimerad1.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.helper.Constants;

public class Award {
    public static final String IMPORT_AWARDS = "awards";
    /**
     * Ten ascending thresholds written as products of 60 and 24, from 15*60 = 900 up to 4*24*60*60
     * = 345600. The total, work and rest sums are all compared against this one table, so it must
     * stay sorted ascending and no longer than the code tables.
     */
    private static final int[] TIME = new int[]{
            15 * 60,
            60 * 60,
            2 * 60 * 60,
            3 * 60 * 60,
            6 * 60 * 60,
            12 * 60 * 60,
            24 * 60 * 60,
            2 * 24 * 60 * 60,
            3 * 24 * 60 * 60,
            4 * 24 * 60 * 60
    };
    /**
     * Ascending training-count thresholds used only for AWARD_TRAIN; the ten entries pair by index
     * with TRAIN_CODES.
     */
    private static final int[] TRAININGS = new int[]{
            1, 10, 20, 50, 75, 100, 150, 200, 250, 300
    };
    /**
     * Each code table holds ten consecutive numbers that are also indices into IMGS: total 0–9,
     * work 10–19, rest 20–29 and training 30–39.
     */
    private static final int[] TOTAL_CODES = new int[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    private static final int[] WORK_CODES = new int[]{
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    };
    private static final int[] REST_CODES = new int[]{
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29
    };
    private static final int[] TRAIN_CODES = new int[]{
            30, 31, 32, 33, 34, 35, 36, 37, 38, 39
    };
    /**
     * Forty drawables in four blocks of ten, in the same order as the code ranges, so code 23
     * (rest, fourth level) resolves to r103.
     */
    private final static int[] IMGS = new int[]{
            R.drawable.t100,
            R.drawable.t101,
            R.drawable.t102,
            R.drawable.t103,
            R.drawable.t104,
            R.drawable.t105,
            R.drawable.t106,
            R.drawable.t107,
            R.drawable.t108,
            R.drawable.t109,

            R.drawable.w100,
            R.drawable.w101,
            R.drawable.w102,
            R.drawable.w103,
            R.drawable.w104,
            R.drawable.w105,
            R.drawable.w106,
            R.drawable.w107,
            R.drawable.w108,
            R.drawable.w109,

            R.drawable.r100,
            R.drawable.r101,
            R.drawable.r102,
            R.drawable.r103,
            R.drawable.r104,
            R.drawable.r105,
            R.drawable.r106,
            R.drawable.r107,
            R.drawable.r108,
            R.drawable.r109,

            R.drawable.s100,
            R.drawable.s101,
            R.drawable.s102,
            R.drawable.s103,
            R.drawable.s104,
            R.drawable.s105,
            R.drawable.s106,
            R.drawable.s107,
            R.drawable.s108,
            R.drawable.s109
    };

    /**
     * Row id; it is 0 for awards created by getAwardAndWriteToDB before insertion.
     */
    private long id;
    /**
     * Milliseconds from System.currentTimeMillis for awards created here, or the parsed value on
     * import.
     */
    private long timestamp;
    /**
     * Award code, which is an index into IMGS.
     */
    private int award;

    public Award(long id, long timestamp, int award) {
        this.id = id;
        this.timestamp = timestamp;
        this.award = award;
    }

    /**
     * Walks the threshold table from its lowest entry, remembering the index of the last threshold
     * that inValue reaches and stopping at the first one it misses. It returns the code at that
     * index, or -1 when even the first threshold is missed. Example: 60 trainings pass 1, 10, 20
     * and 50 but not 75, so index 3 gives TRAIN_CODES[3] = 33. An unrecognised awardType leaves
     * both arrays empty, so the loop never runs and -1 is returned.
     */
    private static int getAwardCode(int inValue, int awardType) {

        int noAward = -1;
        int index = 0;
        int medalIndex = noAward;
        int[] units = new int[0];
        int[] codes = new int[0];

        switch (awardType) {
            case Constants.AWARD_TRAIN:
                units = TRAININGS;
                codes = TRAIN_CODES;
                break;
            case Constants.AWARD_TOTAL:
                units = TIME;
                codes = TOTAL_CODES;
                break;
            case Constants.AWARD_WORK:
                units = TIME;
                codes = WORK_CODES;
                break;
            case Constants.AWARD_REST:
                units = TIME;
                codes = REST_CODES;
                break;
        }

        // The early break relies on ascending thresholds: once one is missed, no later and larger
        // one can be met.
        for (int unit : units) {
            if (inValue >= unit) {
                medalIndex = index;
                index++;
            } else {
                break;
            }
        }
        return (medalIndex != noAward) ? codes[medalIndex] : noAward;
    }

    /**
     * Returns the drawable id for a code, or -1 for a code at or past IMGS.length;
     * showAwardsDialog calls it only for codes other than -1.
     */
    public static int getAwardImageID(int awardCode) {
        return (awardCode >= IMGS.length) ? -1 : IMGS[awardCode];
    }

    @Override
    public String toString() {
        // Semicolon-joined id, timestamp and code, for example "5;1000;12", in the field order
        // parse reads back.
        return id + ";" + timestamp + ";" + award;
    }

    /**
     * Returns the code reached for inValue after inserting it as a new Award with id 0 and the
     * current time. It returns -1 when no threshold is reached and also when the insert returns
     * -1, so a failed write counts as no award.
     */
    private static int getAwardAndWriteToDB(Context context, int inValue, int type) {
        int i = getAwardCode(inValue, type);
        if (i != -1) {
            long r = DB.insertAward(context, new Award(0, System.currentTimeMillis(), i));
            if (r == -1)
                i = -1;
        }
        return i;
    }

    /**
     * Every category is evaluated, and each may write a row, before the dialog decision is made.
     * The method returns true only when at least one category produced a code and the dialog was
     * shown.
     */
    public static boolean isAwarded(Context context) {
        boolean awarded = false;
        int DB_total = DB.getSum(context, Constants.AWARD_TOTAL);
        int DB_work = DB.getSum(context, Constants.AWARD_WORK);
        int DB_rest = DB.getSum(context, Constants.AWARD_REST);
        int trainingsCount = DB.getTrainingsCount(context);

        int award_trainings_gained = getAwardAndWriteToDB(context, trainingsCount, Constants.AWARD_TRAIN);

        int award_total_gained = getAwardAndWriteToDB(context, DB_total, Constants.AWARD_TOTAL);
        int award_work_gained = getAwardAndWriteToDB(context, DB_work, Constants.AWARD_WORK);
        int award_rest_gained = getAwardAndWriteToDB(context, DB_rest, Constants.AWARD_REST);

        // The dialog opens if any one of the four results is a code; all four being -1 means
        // nothing new to show.
        if (!(award_trainings_gained == -1 && award_rest_gained == -1 && award_total_gained == -1 && award_work_gained == -1)) {
            showAwardsDialog(context, award_rest_gained, award_work_gained, award_total_gained, award_trainings_gained);
            awarded = true;
        }
        return awarded;
    }

    /**
     * Inflates the award layout and, for each of the four ImageViews, either sets the medal image
     * or hides the view with GONE, so only categories that produced a code are visible.
     */
    private static void showAwardsDialog(final Context context, int award_rest_gained, int award_work_gained, int award_total_gained, int award_trainings_gained) {
        View textEntryView = LayoutInflater.from(context).inflate(R.layout.dialog_award, null);

        if (award_trainings_gained != -1) {
            ((ImageView) textEntryView.findViewById(R.id.img_train)).setImageDrawable(context.getResources().getDrawable(Award.getAwardImageID(award_trainings_gained)));
        } else
            textEntryView.findViewById(R.id.img_train).setVisibility(View.GONE);

        if (award_rest_gained != -1) {
            ((ImageView) textEntryView.findViewById(R.id.img_rest)).setImageDrawable(context.getResources().getDrawable(Award.getAwardImageID(award_rest_gained)));
        } else
            textEntryView.findViewById(R.id.img_rest).setVisibility(View.GONE);

        if (award_total_gained != -1) {
            ((ImageView) textEntryView.findViewById(R.id.img_total)).setImageDrawable(context.getResources().getDrawable(Award.getAwardImageID(award_total_gained)));
        } else
            textEntryView.findViewById(R.id.img_total).setVisibility(View.GONE);

        if (award_work_gained != -1) {
            ((ImageView) textEntryView.findViewById(R.id.img_work)).setImageDrawable(context.getResources().getDrawable(Award.getAwardImageID(award_work_gained)));
        } else
            textEntryView.findViewById(R.id.img_work).setVisibility(View.GONE);


        // The OK handler casts context to Activity and finishes it, so callers must pass an
        // Activity context.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((Activity) context).finish();
                    }
                })
                .setTitle(R.string.congratulations)
                .setView(textEntryView)
                .create();
        dialog.show();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getAward() {
        return award;
    }

    public void setAward(int award) {
        this.award = award;
    }

    /**
     * Splits on SEPARATOR_COLS and reads id, timestamp and code in toString's order. A missing or
     * non-numeric field is printed and null is returned instead of throwing.
     */
    public static Award parse(String s) {
        Award t = null;
        String[] f = s.split(Constants.SEPARATOR_COLS);
        try {
            t = new Award(Long.parseLong(f[0]), Long.parseLong(f[1]), Integer.parseInt(f[2]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Splits the text into records on DATABASE_COLS and inserts each parsed award. A record that
     * fails is logged and skipped so the rest still import, and the outer catch logs a failure of
     * the split itself.
     */
    public static void importFromString(Context c, String m) {
        try {
            String[] params = m.split(Constants.DATABASE_COLS);
            for (String s : params) {
                try {
                    DB.insertAward(c, parse(s));
                } catch (Exception e) {
                    Log.e(Constants.tag, "couldn't parse and insert award " + s, e);
                }
            }
        } catch (Exception e) {
            Log.e(Constants.tag, "couldn't parse awards " + m, e);
        }
    }
}
