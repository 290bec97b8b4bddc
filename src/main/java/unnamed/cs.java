/*
 * Gives each class its simple name as log tag, and concatenates message parts for
 * android.util.Log.
 */
package unnamed;

import android.util.Log;

/**
 * Log helper: the messages are joined and written with android.util.Log at the method's level.
 */
public class cs {
    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void i(String tag, Object... messages) {
        Log.i(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    /**
     * No separator is added, so ("pos=", 5) gives "pos=5"; a null part prints "null", and no parts
     * give an empty message.
     */
    private static String join(Object... messages) {
        StringBuilder builder = new StringBuilder();
        for (Object message : messages) {
            builder.append(message);
        }
        return builder.toString();
    }
}
