/**
 * Stand-in for the online session: there is no sign-in service here, so no session is current.
 */
public final class Session {

    /**
     * Static, so one value serves the whole game; it starts null.
     */
    public static String current;
}
