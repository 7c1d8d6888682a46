/*
 * Holds a training's display data and, in its static methods, turns text exports into stored
 * trainings, seeds two built-in workouts and serialises a stored training to JSON.
 * parseOldTraining is the shared step: it expands one separator-delimited record into a DBTraining
 * plus an ordered interval list, and both import methods call it once per record before writing
 * through DB. parseExtendedsAndInsertToDB merges several parsed records into one training with a
 * single renumbered interval list. Calories use the same formula and the user weight from Prefs
 * throughout, and each training row is inserted before its intervals so that they can be stored
 * under its id.
 */
package sk.dorvaro.newintervaltimerad1.objects;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;

public class Training {
    public static final String IMPORT_TRAININGS="trainings";
    public static final String IMPORT_EXTENDEDS="extendeds";

    private int id;

    private String name;
    private int userId;
    /**
     * Duration passed to Utils.formatTime and shown in square brackets by getTotalAsString.
     */
    private int total;
    /**
     * Calorie count, shown with a " kcal" suffix by getKcalsAsString.
     */
    private int kcalc;
    private boolean isDownloaded;
    private long lastUsed;

    public Training(int id, String name, int userId, int kcalc, int total, boolean isDownloaded, long lastUsed) {
        this.id = id;
        this.name = name;
        this.userId=userId;
        this.kcalc=kcalc;
        this.total=total;
        this.isDownloaded = isDownloaded;
        this.lastUsed = lastUsed;
    }

    public String getName() {
        return name;
    }

    public String getKcalsAsString() {
        return kcalc+" kcal";
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public String getTotalAsString() {
        return "["+ Utils.formatTime(total)+"]";
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getTotal() {
        return total;
    }

    public int getKcalc() {
        return kcalc;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * Splits the export on Constants.DATABASE_COLS, parses each record with its id shifted by
     * offsetId, and stores each record that parses. A record that parses to null is skipped, and a
     * training insert that returns -1 skips that record's intervals. An exception thrown here,
     * such as from a null input string, stops the remaining records and is logged together with
     * the whole input.
     */
    public static void parseAndInsertToDB(final Context context, final String toTrainings, int offsetId) {
        try {
            final String[] trainingsStrings = toTrainings.split(Constants.DATABASE_COLS);
            for (String item : trainingsStrings) {
                TrainingWithIntervals fromString = parseOldTraining(context, item, offsetId);
                if (fromString != null) {
                    long id = DB.insertTraining(context, fromString.getTraining(), true, false, false);
                    if (id != -1) {
                        // A record with one interval stores it under the training's own name
                        // instead of its phase label, for example "Workout 1"; longer lists keep
                        // their phase names and are handed to insertIntervals with the new row id.
                        if (fromString.getIntervals().size() == 1) {
                            fromString.getIntervals().get(0).setTraining_id(id);
                            fromString.getIntervals().get(0).setName(fromString.getTraining().getName());
                            DB.insertInterval(context, fromString.getIntervals().get(0));
                        } else {
                            DB.insertIntervals(context, fromString.getIntervals(), id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Constants.tag, "I was unable to split: " + toTrainings, e);
        }
    }

    /**
     * Each Extended carries a DATABASE_COLS-joined list of old training records; they are parsed
     * and flattened into one new training whose total and kcal are the sums over the parts that
     * parsed. Nested records are parsed with offsetId*2 as their id shift.
     */
    public static void parseExtendedsAndInsertToDB(final Activity context, final String toExtendeds, int offsetId) {
        List<Extended> extendeds = Extended.parseFromString(context, toExtendeds);
        for (Extended item : extendeds) {
            String[] trainingsStrings = item.getTrainings().split(Constants.DATABASE_COLS);
            String name = item.getName();
            int total = 0;
            int kcal = 0;
            int position = 0;
            ArrayList<Interval> items = new ArrayList<>();
            for (String trainingString : trainingsStrings) {
                TrainingWithIntervals nestedTraining = parseOldTraining(context, trainingString, offsetId*2);
                // unparsable trainings are skipped
                if (nestedTraining == null) {
                    continue;
                }
                // Each part contributes its kcal already truncated to int, so the sum can be lower
                // than truncating the combined float once.
                kcal += nestedTraining.getTraining().getKcal();
                total += nestedTraining.getTraining().getTotal();
                // Positions run on across records: a record named Legs with Workout 1 and Rest 1
                // becomes "Legs Workout 1" at 0 and "Legs Rest 1" at 1, and a following
                // one-interval record named Stretch becomes "Stretch" at 2.
                if (nestedTraining.getIntervals().size() == 1) {
                    nestedTraining.getIntervals().get(0).setName(nestedTraining.getTraining().getName());
                    nestedTraining.getIntervals().get(0).setPosition(position);
                    items.add(nestedTraining.getIntervals().get(0));
                    position ++;
                } else {
                    String nestedName = nestedTraining.getTraining().getName();
                    for (Interval interval : nestedTraining.getIntervals()) {
                        interval.setName(nestedName + " " + interval.getName());
                        interval.setPosition(position);
                        items.add(interval);
                        position ++;
                    }
                }
            }
            // offsetId*2 + item.getId() fills the same constructor slot in which parseOldTraining
            // puts its offset record id.
            DBTraining extended = new DBTraining(-1, -1, name, offsetId*2+item.getId(), false, total, kcal, System.currentTimeMillis());
            long id = DB.insertTraining(context, extended, true, false, false);
            DB.insertIntervals(context, items, id);
        }
    }

    /**
     * string format (fields separated by "˚"):
     * id, name, rounds, prepTimeMin, prepTimeSec, workTimeMin, workTimeSec, restTimeMin, restTimeSec, cooldownMin, cooldownSec, workDiff, restDiff
     *
     * @param context context
     * @param training string to parse
     */
    public static TrainingWithIntervals parseOldTraining(final Context context, final String training, int offsetId) {
        // Minute and second pairs become seconds, e.g. prep fields 1 and 30 give 90. A record with
        // fewer than 13 fields or a non-numeric field throws inside the try, is logged, and makes
        // the method return null; fields after the thirteenth are ignored.
        final String[] attributes = training.split(Constants.SEPARATOR_COLS);
        TrainingWithIntervals intervals = null;
        try {
            // The stored id is the record id plus offsetId, e.g. 5 with offset 100 gives 105.
            long id = Long.parseLong(attributes[0]) + offsetId;
            String name = attributes[1];
            int rounds = Integer.parseInt(attributes[2]);
            int prepTime = Integer.parseInt(attributes[3]) * 60 + Integer.parseInt(attributes[4]);
            int workTime = Integer.parseInt(attributes[5]) * 60 + Integer.parseInt(attributes[6]);
            int restTime = Integer.parseInt(attributes[7]) * 60 + Integer.parseInt(attributes[8]);
            int cooldownTime = Integer.parseInt(attributes[9]) * 60 + Integer.parseInt(attributes[10]);
            int workDiff = Integer.parseInt(attributes[11]);
            int restDiff = Integer.parseInt(attributes[12]);

            // Every record gets the same per-phase difficulty constants, which pick the default
            // sound and weight the calorie sum; workDiff and restDiff change durations, not these
            // values.
            float prepareDifficulty = Constants.DIFFICULTY_PREPARATION_VALUE;
            float workDifficulty = Constants.DIFFICULTY_WORKOUT_VALUE;
            float restDifficulty = Constants.DIFFICULTY_REST_VALUE;
            float cooldownDifficulty = Constants.DIFFICULTY_COOLDOWN_VALUE;

            int colorPrep = 0;
            int colorWork = 8;
            int colorRest = 3;
            int colorCooldown = 2;

            int position = 0;
            int total = 0;
            float kcal = 0;

            // Read once per record; the kcal stored for this training is computed with this
            // weight.
            float userWeightFloat = Prefs.getUserWeightFloat(context);

            // Created before the sums are known, with total and kcal 0; both are set after all
            // intervals are built.
            DBTraining dbTraining = new DBTraining(-1, -1, name, id, false, total, (int) kcal, System.currentTimeMillis());
            // Intervals are created with training id -1; the callers pass the stored row id when
            // inserting them.
            long training_id = -1;
            ArrayList<Interval> items = new ArrayList<>();
            // Phases with zero or negative duration are left out, and position advances only when
            // an interval is added, so positions stay contiguous from 0.
            if (prepTime > 0) {
                items.add(new Interval(0, training_id, position, context.getString(R.string.preparation), prepTime, colorPrep, prepareDifficulty, Constants.getDefaultSoundForDifficulty(prepareDifficulty), 0, Constants.WARN_START_DEFAULT, 0, Constants.WARN_END_DEFAULT));
                position++;
                // Kcal = 3.5 × difficulty × weight / 200 × minutes, e.g. difficulty 9, weight 70,
                // 30 s gives 5.51. The sum stays a float and is cast to int once at the end.
                kcal += 3.5F * prepareDifficulty * userWeightFloat / 200.0F * (prepTime / 60f);
                total += prepTime;
            }

            // Durations grow linearly from round 0: work 30 s with workDiff 5 over 3 rounds gives
            // 30, 35, 40, while a negative diff can push later rounds to 0 or below, and those are
            // skipped. A rest follows every work, including the last round's, and both carry the
            // 1-based round number in their name.
            for (int i = 0; i < rounds; i++) {
                int temp = workTime + workDiff * i;
                if (temp > 0) {
                    items.add(new Interval(0, training_id, position, context.getString(R.string.workout) + " " + (i + 1), temp, colorWork, workDifficulty, Constants.getDefaultSoundForDifficulty(workDifficulty), 0, Constants.WARN_START_DEFAULT, 0, Constants.WARN_END_DEFAULT));
                    position++;
                    kcal += 3.5F * workDifficulty * userWeightFloat / 200.0F * (temp / 60f);
                    total += temp;
                }
                temp = restTime + restDiff * i;
                if (temp > 0) {
                    items.add(new Interval(0, training_id, position, context.getString(R.string.rest) + " " + (i + 1), temp, colorRest, restDifficulty, Constants.getDefaultSoundForDifficulty(restDifficulty), 0, Constants.WARN_START_DEFAULT, 0, Constants.WARN_END_DEFAULT));
                    position++;
                    kcal += 3.5F * restDifficulty * userWeightFloat / 200.0F * (temp / 60f);
                    total += temp;
                }
            }

            // Cooldown is the last interval, so position is not advanced after it. Example: 2
            // rounds with prep 0:10, work 0:30, rest 0:15 and cooldown 1:00 yield six intervals
            // and a total of 10+30+15+30+15+60 = 160 seconds.
            if (cooldownTime > 0) {
                items.add(new Interval(0, training_id, position, context.getString(R.string.cooldown), cooldownTime, colorCooldown, cooldownDifficulty, Constants.getDefaultSoundForDifficulty(cooldownDifficulty), 0, Constants.WARN_START_DEFAULT, 0, Constants.WARN_END_DEFAULT));
                kcal += 3.5F * cooldownDifficulty * userWeightFloat / 200.0F * (cooldownTime / 60f);
                total += cooldownTime;
            }

            // The cast truncates, e.g. 5.51 becomes 5.
            dbTraining.setKcal((int) kcal);
            dbTraining.setTotal(total);
            intervals = new TrainingWithIntervals(dbTraining, items);
        } catch (Exception e) {
            Log.e(Constants.tag, "I was unable to parse: " + training);
        }
        return intervals;
    }

    /**
     * Inserts two built-in trainings. Each row is inserted with total and kcal 0 first to get an
     * id for its intervals; once the intervals are stored, the row is read back and rewritten with
     * the computed sums, keeping its stored name, user id and last-used time.
     */
    public static void importDefaultTrainings(final Context context) {
        DBTraining training = new DBTraining(-1, -1, "7 minute scientific", -1, false, 0, 0, System.currentTimeMillis());
        long id = DB.insertTraining(context, training, false, false, false);
        ArrayList<Interval> items = new ArrayList<>();
        // Twelve 30-second exercises alternate with eleven 10-second rests, framed by a 10-second
        // preparation and cooldown: 25 intervals at positions 0 to 24.
        items.add(new Interval(-1, id, 0, "Preparation", 10, 0, 1.5F, "18", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 1, "Jumping jacks", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 2, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 3, "Wall sit", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 4, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 5, "Push ups", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 6, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 7, "Abdominal crunch", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 8, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 9, "Step up onto chair", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 10, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 11, "Squat", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 12, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 13, "Triceps dip on chair", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 14, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 15, "Plank", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 16, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 17, "High knees running in place", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 18, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 19, "Lunge", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 20, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 21, "Push ups and rotation", 30, 10, 15F, "30", 3, "26", 0, "0"));
        items.add(new Interval(-1, id, 22, "Rest", 10, 2, 2.75F, "21", 0, "0", 0, "0"));
        items.add(new Interval(-1, id, 23, "Side plank", 30, 10, 15F, "30", 3, "26", 15, "11"));
        items.add(new Interval(-1, id, 24, "Cooldown", 10, 2, 2.75F, "9", 0, "0", 0, "0"));

        // Summed as float and cast to int once, as in parseOldTraining.
        float kcal = 0;
        int totalTime = 0;
        float userWeight = Prefs.getUserWeightFloat(context);

        // Same formula as in parseOldTraining; the total here is 10 + 12×30 + 11×10 + 10 = 490
        // seconds.
        for (Interval item : items) {
            kcal += item.getDifficulty() * 3.5F * userWeight / 200.0F * (item.getTotal() / 60f);
            totalTime += item.getTotal();
        }

        DB.insertIntervals(context, items, id);

        training = DB.getTraining(context, id);
        training = new DBTraining(id, 0, training.getName(), training.getUserId(), false, totalTime, (int) kcal, training.getLastUsed());
        DB.updateTraining(context, training);

        training = new DBTraining(-1, -1, "4 minute tabata", -1, false, 0, 0, System.currentTimeMillis());
        id = DB.insertTraining(context, training, false, false, false);
        items = new ArrayList<>();
        // round advances only after a walk, so odd i gives "Sprint n" and the next even i gives
        // "Walk n", with n running from 1 to 8.
        int round = 1;
        items.add(new Interval(-1, id, 0, "Preparation", 10, 0, 1.5F, "18", 0, "0", 0, "0"));
        // i runs from 1 to 16, giving 8 sprints of 20 s and 8 walks of 10 s at positions 1 to 16.
        for (int i = 1; i < 17; i++) {
            if (i%2 != 0) {
                items.add(new Interval(-1, id, i, "Sprint " + round, 20, 9, 12F, "30", 0, "0", 0, "0"));
            } else {
                items.add(new Interval(-1, id, i, "Walk " + round, 10, 7, 7F, "30", 0, "0", 0, "0"));
                round++;
            }
        }
        items.add(new Interval(-1, id, 18, "Cooldown", 10, 2, 2.75F, "9", 0, "0", 0, "0"));

        kcal = 0;
        totalTime = 0;
        // Total: 10 + 8×20 + 8×10 + 10 = 260 seconds.
        for (Interval item : items) {
            kcal += item.getDifficulty() * 3.5F * userWeight / 200.0F * (item.getTotal() / 60f);
            totalTime += item.getTotal();
        }

        DB.insertIntervals(context, items, id);

        training = DB.getTraining(context, id);
        training = new DBTraining(id, 0, training.getName(), training.getUserId(), false, totalTime, (int) kcal, training.getLastUsed());
        DB.updateTraining(context, training);
    }

    /**
     * Reads the training and its intervals from DB and returns them as a JSON string. "rounds"
     * holds the interval count, and "userid" is taken from Prefs rather than from the stored
     * training. If a put throws JSONException, for example on a NaN difficulty, the error is
     * logged and the object built so far is still returned.
     */
    public static String prepareJSONTraining(Context context, long trainingId) {
        DBTraining training = DB.getTraining(context, trainingId);
        ArrayList<Interval> intervals = DB.getIntervals(context, trainingId);

        JSONObject main = new JSONObject();
        try {
            main.put("row_name", training.getName());
            main.put("time_total", training.getTotal());
            main.put("userid", Prefs.getUserAccount(context));
            main.put("rounds", intervals.size());
            JSONArray items = new JSONArray();
            for (Interval interval : intervals) {
                JSONObject element = new JSONObject();
                element.put("position_", interval.getPosition());
                element.put("row_name", interval.getName());
                element.put("time_total", interval.getTotal());
                element.put("color", interval.getColor());
                element.put("difficulty", interval.getDifficulty());
                element.put("warn_start_secs", interval.getWarn_start_secs());
                element.put("warn_end_secs", interval.getWarn_end_secs());
                items.put(element);
            }
            main.put("intervals", items);
        } catch (JSONException e) {
            Log.e(Constants.tag, "json error: ", e);
        }

        return main.toString();
    }
}
