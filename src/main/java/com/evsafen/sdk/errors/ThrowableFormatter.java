/*
 * Renders a throwable as text in a stack-trace-like layout. The top throwable comes first, then
 * its suppressed throwables on API 19 and above, then each cause in turn. Every block ends with an
 * empty line.
 */
package com.evsafen.sdk.errors;

import android.os.Build;

public class ThrowableFormatter {


    public static String format(Throwable throwable){
        StringBuilder sb = new StringBuilder();
        sb.append(formatOne(throwable, "", "")).append('\n');
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Throwable[] suppressedThrowables = throwable.getSuppressed();
            if(suppressedThrowables != null){
                for(Throwable t : suppressedThrowables){
                    sb.append(formatOne(t, "Suppressed: ", "\t")).append('\n');
                }
            }
        }
        Throwable cause = null;
        // Only the top throwable's suppressed entries are printed; causes are followed through
        // getCause until it returns null, and their own suppressed entries are not shown.
        while ((cause = throwable.getCause()) != null){
            sb.append(formatOne(cause, "Caused by: ", "\t")).append('\n');
            throwable = cause;
        }
        return sb.toString();
    }

    private static String formatOne(Throwable throwable, String preStr, String pads){
        StringBuilder sb = new StringBuilder();
        // A null message is appended as the text "null".
        sb.append(preStr).append(throwable.getClass().getName()).append(' ').append(throwable.getMessage()).append('\n');
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if(stackTrace != null) {
            for (StackTraceElement trace : stackTrace) {
                // Frames get one tab for the top throwable and two for suppressed or cause
                // entries, because pads is either "" or "\t".
                sb.append(pads).append('\t').append("at ").append(trace.toString()).append('\n');
            }
        }
        return sb.toString();
    }
}
