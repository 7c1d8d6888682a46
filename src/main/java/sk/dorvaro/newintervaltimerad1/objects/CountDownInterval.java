/*
 * Plain mutable record for one countdown step: a second count, name, sound name, colour,
 * difficulty and a flag for playing the tick sound once, with a toString that lists every field
 * for logging.
 */
package sk.dorvaro.newintervaltimerad1.objects;

public class CountDownInterval {
    private int second;
    private String name;
    private String sound;
    private int color;
    private float difficulty;
    private boolean oneTimeTickSound = false;

    /**
     * Every field is assigned here, so the false initialiser on oneTimeTickSound is always
     * replaced by the argument.
     */
    public CountDownInterval(int second, String name, String sound, int color, float difficulty, boolean oneTimeTickSound) {
        this.second = second;
        this.name = name;
        this.sound = sound;
        this.color = color;
        this.difficulty = difficulty;
        this.oneTimeTickSound = oneTimeTickSound;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(float difficulty) {
        this.difficulty = difficulty;
    }

    public boolean isOneTimeTickSound() {
        return oneTimeTickSound;
    }

    public void setOneTimeTickSound(boolean oneTimeTickSound) {
        this.oneTimeTickSound = oneTimeTickSound;
    }

    @Override
    public String toString() {
        // Name and sound are wrapped in quotes, so an empty string shows as '' and stays
        // distinguishable in logs.
        return "CountDownInterval{" +
                "second=" + second +
                ", name='" + name + '\'' +
                ", sound='" + sound + '\'' +
                ", color=" + color +
                ", difficulty=" + difficulty +
                ", oneTimeTickSound=" + oneTimeTickSound +
                '}';
    }
}
