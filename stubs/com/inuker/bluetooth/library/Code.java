/*
 * Stand-in for the type of this name in com.inuker.bluetooth.library, which no registry here
 * serves: only the members that org.wd.blekit calls, written from those callers.
 */
package com.inuker.bluetooth.library;

/**
 * The codes a response gets. 0 is success and any other code a failure.
 */
public final class Code {
    public static final int SUCCESS = 0;
    public static final int FAILED = -1;
    public static final int TIMED_OUT = -2;
    public static final int NO_LINK = -3;
    public static final int NOT_FOUND = -4;
    public static final int REFUSED = -5;

    private Code() {}

    public static String toString(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case FAILED:
                return "FAILED";
            case TIMED_OUT:
                return "TIMED_OUT";
            case NO_LINK:
                return "NO_LINK";
            case NOT_FOUND:
                return "NOT_FOUND";
            case REFUSED:
                return "REFUSED";
            default:
                return "UNKNOWN " + code;
        }
    }
}
