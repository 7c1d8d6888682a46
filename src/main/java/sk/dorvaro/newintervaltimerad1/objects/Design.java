package sk.dorvaro.newintervaltimerad1.objects;

/**
 * One entry of the design grid: its preview image resource, author, display name and the
 * identifier stored in the preferences.
 */
public class Design {
    private final int image;
    private final String author;
    private final String name;
    private final String identifier;

    public Design(int image, String author, String name, String identifier) {
        this.image = image;
        this.author = author;
        this.name = name;
        this.identifier = identifier;
    }

    public int getImage() {
        return image;
    }

    public String getAuthor() {
        return author;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
