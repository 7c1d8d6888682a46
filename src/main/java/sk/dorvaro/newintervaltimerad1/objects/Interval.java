/*
 * Mutable record for one interval of a training: its row id, owning training id, position, name,
 * total, colour, difficulty, tick sound, and a second count plus sound for both the start and the
 * end warning. The selection flag sits alongside these stored values: the constructor always
 * clears it, and only setIsSelected changes it.
 */
package sk.dorvaro.newintervaltimerad1.objects;

public class Interval {
    private long id;
    /**
     * Id of the training this interval belongs to; setTraining_id lets it be reassigned.
     */
    private long training_id;
    private int position;
    private String name;
    private int total;
    private int color;
    private float difficulty;
    private String tick_sound;
    /**
     * Second count for the start warning, paired with warn_start_sound; the end warning uses the
     * same pattern.
     */
    private int warn_start_secs;
    private String warn_start_sound;
    private int warn_end_secs;
    private String warn_end_sound;
    /**
     * Not a constructor argument and not printed by toString, so it is separate from the
     * interval's stored values.
     */
    private boolean isSelected;

    /**
     * Arguments follow the field order; each warning is passed as its second count followed by its
     * sound name.
     */
    public Interval(long id, long training_id, int position, String name, int total,
                    int color, float difficulty, String tick_sound,
                    int warn_start_secs, String warn_start_sound,
                    int warn_end_secs, String warn_end_sound) {
        this.id = id;
        this.training_id = training_id;
        this.position = position;
        this.name = name;
        this.total = total;
        this.color = color;
        this.difficulty = difficulty;
        this.tick_sound = tick_sound;
        this.warn_start_secs = warn_start_secs;
        this.warn_start_sound = warn_start_sound;
        this.warn_end_secs = warn_end_secs;
        this.warn_end_sound = warn_end_sound;
        // A new Interval always starts unselected, whatever it was built from.
        isSelected = false;
    }


    public long getId() {
        return id;
    }

    public long getTraining_id() {
        return training_id;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public String getTick_sound() {
        return tick_sound;
    }

    public int getWarn_start_secs() {
        return warn_start_secs;
    }

    public String getWarn_start_sound() {
        return warn_start_sound;
    }

    public int getWarn_end_secs() {
        return warn_end_secs;
    }

    public String getWarn_end_sound() {
        return warn_end_sound;
    }

    /**
     * total, color and difficulty have getters but no setters, so changing them means building a
     * new Interval.
     */
    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        // Lists every field except isSelected.
        return "Interval{" +
                "id=" + id +
                ", training_id=" + training_id +
                ", position=" + position +
                ", name='" + name + '\'' +
                ", total=" + total +
                ", color=" + color +
                ", difficulty=" + difficulty +
                ", tick_sound='" + tick_sound + '\'' +
                ", warn_start_secs=" + warn_start_secs +
                ", warn_start_sound='" + warn_start_sound + '\'' +
                ", warn_end_secs=" + warn_end_secs +
                ", warn_end_sound='" + warn_end_sound + '\'' +
                '}';
    }

    /**
     * Setters cover the ids, position, name, selection and sound and warning fields, but not
     * total, colour or difficulty.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setTraining_id(long training_id) {
        this.training_id = training_id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setTick_sound(String tick_sound) {
        this.tick_sound = tick_sound;
    }

    public void setWarn_start_secs(int warn_start_secs) {
        this.warn_start_secs = warn_start_secs;
    }

    public void setWarn_start_sound(String warn_start_sound) {
        this.warn_start_sound = warn_start_sound;
    }

    public void setWarn_end_secs(int warn_end_secs) {
        this.warn_end_secs = warn_end_secs;
    }

    public void setWarn_end_sound(String warn_end_sound) {
        this.warn_end_sound = warn_end_sound;
    }
}
