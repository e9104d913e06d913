/*
 * Static helpers: a public int starting at zero, an identity function and two methods that each
 * return a single space.
 */
package unnamed;

public final class Helpers {

    public static int value = 0;

    public static int identity(int input) {

        return input;
    }

    public static String space() {

        return " ";
    }

    public static String padding() {

        return " ";
    }
}
