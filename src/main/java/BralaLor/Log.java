package BralaLor;

/**
 * Plugin log: writes to android.util.Log under TAG, only while enable is true.
 * BralaLor_2.execute sets both at the start of every call.
 */
public class Log {
    public static boolean enable;
    public static String TAG;

    public static void v(String msg) {
        if (enable) {
            android.util.Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (enable) {
            android.util.Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (enable) {
            android.util.Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (enable) {
            android.util.Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (enable) {
            android.util.Log.e(TAG, msg);
        }
    }
}
