/**
 * The notice of the map's news item: a title and a text.
 */
public final class Notice {

    /**
     * Static, so one title and text are shared game-wide; both stay null until set.
     */
    public static String title;

    public static String text;

    public static void setTitle(String value) {
        title = value;
    }

    public static void setText(String value) {
        text = value;
    }
}
