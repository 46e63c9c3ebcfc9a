/*
 * Prints messages to standard output only while the static enabled flag is set; the flag is off by
 * default.
 */
package unnamed;

public class Logger {
    public static boolean enabled = false;
    public static String tag = "";
    public static void log(String message) {
        if(!enabled) return;
        System.out.println(message);
    }
}
