/*
 * Pairs a DBTraining with its ordered interval list, as parseOldTraining returns them. The object
 * stores the references it is given, so changes made to the list or intervals from getIntervals,
 * such as the renaming and renumbering in Training's import methods, act on the held ones.
 */
package sk.dorvaro.newintervaltimerad1.objects;

import java.util.ArrayList;

import sk.dorvaro.newintervaltimerad1.db.DBTraining;

public class TrainingWithIntervals {
    private DBTraining training;
    private ArrayList<Interval> intervals;

    public TrainingWithIntervals(DBTraining training, ArrayList<Interval> intervals) {
        this.training = training;
        this.intervals = intervals;
    }

    public DBTraining getTraining() {
        return training;
    }

    public void setTraining(DBTraining training) {
        this.training = training;
    }

    public ArrayList<Interval> getIntervals() {
        return intervals;
    }

    public void setIntervals(ArrayList<Interval> intervals) {
        this.intervals = intervals;
    }

    @Override
    public String toString() {
        return "TrainingWithIntervals{" +
                "training=" + training +
                ", intervals=" + intervals +
                '}';
    }
}
