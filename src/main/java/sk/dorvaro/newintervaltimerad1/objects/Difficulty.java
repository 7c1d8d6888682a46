/*
 * Immutable difficulty level: a colour, a numeric value, a name and a description, all fixed by
 * the constructor and exposed only through getters.
 */
package sk.dorvaro.newintervaltimerad1.objects;

public class Difficulty {
    private final int color;
    private final float value;
    private final String name;
    private final String description;

    public Difficulty(int color, float value, String name, String description) {
        this.color = color;
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public int getColor() {
        return color;
    }

    public float getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
