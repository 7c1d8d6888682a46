/*
 * Record with an id, name, total, rounds and a trainings string that converts to and from
 * semicolon-separated lines. toString writes five fields, replacing semicolons inside name and
 * trainings with commas so the line still splits into five. parse reads one such line, and
 * parseFromString reads one record per line of a multi-line text.
 */
package sk.dorvaro.newintervaltimerad1.objects;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class Extended {
    private final long id;
    private final String trainings;
    private final int total;
    private final int rounds;
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public int getTotal() {
        return total;
    }

    public int getRounds() {
        return rounds;
    }

    public Extended(long id, String name, int total, int rounds, String trainings) {
        this.id = id;
        // Semicolons are replaced here, but setName stores its value as given; toString repeats
        // the replacement so output stays five fields either way.
        this.name = name.replaceAll(";", ",");
        this.trainings = trainings;
        this.total = total;
        this.rounds = rounds;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTrainings() {
        return trainings;
    }

    public static Extended parse(String s) {
        Extended t = null;
        // Only the first five fields are used; a line with fewer fields or bad numbers is printed
        // and yields null.
        String[] f = s.split(";");
        try {
            t = new Extended(Long.parseLong(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    @Override
    public String toString() {
        return id + ";" + name.replaceAll(";", ",") + ";" + total + ";" + rounds + ";" + trainings.replaceAll(";", ",");
    }

    public static List<Extended> parseFromString(Context c, String s) {
        try {
            List<Extended> ext = new ArrayList<>();
            BufferedReader br = new BufferedReader(new StringReader(s));

            String o;
            // A line that fails to parse adds null to the list rather than stopping the loop.
            while ((o = br.readLine()) != null) {
                ext.add(parse(o));
            }
            return ext;

        } catch (Exception e) {
            // Only a reader failure reaches this catch, and then the whole import returns null
            // instead of a partial list.
            Log.e(Training.class.getSimpleName(), "Error during import", e);
        }
        return null;
    }
}
