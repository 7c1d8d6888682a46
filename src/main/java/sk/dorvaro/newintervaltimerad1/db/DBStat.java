/*
 * Immutable record of one finished session's statistics, plus helpers that rebuild such records
 * from exported text. importFromString splits the text into rows, parses each row with parse and
 * passes the result to DB.insertStat. The calorie estimate uses the user's weight from Prefs, and
 * every imported row gets the same localized workout label as its training name.
 */
package sk.dorvaro.newintervaltimerad1.db;

import android.content.Context;
import android.util.Log;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

public class DBStat {
    private final long id;
    private final String training;
    private final long when;
    private final int workout;
    private final int rest;
    private final int total;
    private final int kcal;
    public static final String IMPORT_STATS = "stats";

    public DBStat(final long id, final String training, final long when, final int workout, final int rest, final int total,
            final int kcal) {
        this.id = id;
        this.training = training;
        this.when = when;
        this.workout = workout;
        this.rest = rest;
        this.total = total;
        this.kcal = kcal;
    }

    public long getId() {
        return this.id;
    }

    public long getWhen() {
        return this.when;
    }

    public int getWorkout() {
        return this.workout;
    }

    public int getRest() {
        return this.rest;
    }

    public int getTotal() {
        return this.total;
    }

    public int getKcal() {
        return this.kcal;
    }

    @Override
    public String toString() {
        return "DBStat{" + "id=" + this.id + ", training=" + this.training + ", when=" + this.when + ", workout="
                + this.workout + ", rest=" + this.rest + ", total=" + this.total + ", kcal=" + this.kcal + '}';
    }

    public String getTraining() {
        return this.training;
    }

    public static DBStat parse(final String exportString, final float userWeight, final String training) {
        // Columns are positional: 0 id, 1 when, 2 total, 3 workout, 4 rest. The constructor takes
        // workout before total, so parts[3] and parts[2] appear in that order below.
        String[] parts = exportString.split(Constants.SEPARATOR_COLS);
        DBStat stat = null;
        try {
            // kcal is estimated from workout seconds and weight as 31.5 × weight / 200 × workout /
            // 60, truncated to int; e.g. weight 80 and workout 600 give 12.6 × 10 = 126.
            stat = new DBStat(
                    Long.parseLong(parts[0]),
                    training,
                    Long.parseLong(parts[1]),
                    Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]),
                    Integer.parseInt(parts[2]),
                    (int) (31.5f * userWeight / 200.0f * (Integer.parseInt(parts[3])/60.0f)));
        } catch (final Exception ex) {
            // Any parse failure, including fewer than five columns, is caught here, and the method
            // returns null instead of throwing.
            ex.printStackTrace();
        }
        return stat;
    }

    public static void importFromString(final Context context, final String exportStats) {
        final float userWeight = Prefs.getUserWeightFloat(context);
        final String training = context.getString(R.string.workout);
        try {
            for (String exportString : exportStats.split(Constants.DATABASE_COLS)) {
                try {
                    // parse may return null, which is passed to insertStat as is. An exception
                    // from insertStat is logged together with the row text, and the loop moves on
                    // to the next row.
                    DB.insertStat(context, parse(exportString, userWeight, training));
                } catch (final Exception ex) {
                    Log.e(Constants.tag, "couldn't parse and insert stat: " + exportString, ex);
                }
            }
        } catch (final Exception ex) {
            // This outer catch covers a failure of the split itself, e.g. a null exportStats.
            Log.e(Constants.tag, "couldn't parse stats: " + exportStats, ex);
        }
    }
}
