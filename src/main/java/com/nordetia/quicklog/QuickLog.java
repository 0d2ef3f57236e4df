/*
 * Writes a message, or the calling method's name, to android.util.Log at the severity declared by
 * @LogLevel on the caller's outermost class. Each public method finds its caller from a new
 * Throwable's stack trace, loads that class by name, climbs to the top-level class and reads the
 * annotation through getLogType; a missing annotation or NONE suppresses output. The tag is the
 * caller's class name without its package.
 */
package com.nordetia.quicklog;

import android.util.Log;

import java.lang.annotation.Annotation;

public class QuickLog {

    /**
     * Maps each Level to the matching Log call; NONE, and any value not listed, writes nothing.
     */
    private static void log(String tag, String message, Level logLevel) {
        switch (logLevel) {
            case VERBOSE:
                Log.v(tag, message);
                break;

            case DEBUG:
                Log.d(tag, message);
                break;

            case INFO:
                Log.i(tag, message);
                break;

            case WARN:
                Log.w(tag, message);
                break;

            case ERROR:
                Log.e(tag, message);
                break;

            case WTF:
                Log.wtf(tag, message);
                break;

            case NONE:
                break;

            default:
                return;
        }
    }

    public static void message(String logMessage) {
        //  STACK INDEX (a Throwable's trace starts at the method that made it, on ART and the JVM)
        //  0: message
        //  1: caller

        String callerClassName = new Throwable().getStackTrace()[1].getClassName();

        // Index 1 of the stack trace is the code that called message.
        try {
            Class<?> clazz = Class.forName(callerClassName);

            // Climbing to the outermost class means only the top-level class's @LogLevel counts:
            // Main$Inner$1 goes to Main$Inner, then to Main, where the enclosing class is null.
            while (clazz.getEnclosingClass() != null) {
                clazz = clazz.getEnclosingClass();
            }

            while (clazz.getDeclaringClass() != null) {
                clazz = clazz.getDeclaringClass();
            }

            Level logType = getLogType(clazz);

            // getLogType returns null when the class carries no @LogLevel, so classes without the
            // annotation stay silent.
            if (logType != null && logType != Level.NONE) {
                log(trimClassName(callerClassName), logMessage, logType);
            }

        }
        catch (ClassNotFoundException e) {
            // If the caller's class cannot be loaded, the stack trace is printed and nothing is
            // logged.
            e.printStackTrace();
        }
    }

    public static void method() {
        // Class and method names come from two separate traces, but both are built inside this
        // method, so index 1 is the same caller frame in each.
        String callerClassName = new Throwable().getStackTrace()[1].getClassName();
        // The message is the calling method's name, taken from stack index 1 (0 is method).
        String callerMethodName = new Throwable().getStackTrace()[1].getMethodName();

        try {
            Class<?> clazz = Class.forName(callerClassName);

            while (clazz.getEnclosingClass() != null) {
                clazz = clazz.getEnclosingClass();
            }

            while (clazz.getDeclaringClass() != null) {
                clazz = clazz.getDeclaringClass();
            }

            Level logType = getLogType(clazz);

            if (logType != null && logType != Level.NONE) {
                log(trimClassName(callerClassName), callerMethodName, logType);
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static Level getLogType(Class<?> clazz) {
        Level logType = null;
        // getAnnotations also returns inherited annotations, but LogLevel is not marked
        // @Inherited, so a superclass's @LogLevel does not apply here.
        Annotation[] annotations = clazz.getAnnotations();

        if (annotations == null) {
            return null;
        }

        for (Annotation annotation : annotations) {
            if (annotation instanceof LogLevel) {
                LogLevel log = (LogLevel) annotation;
                logType = log.level();
            }
        }

        return logType;
    }

    private static String trimClassName(String callerClassName) {
        // The tag drops the package: "com.nordetia.app.Main$Inner" becomes "Main$Inner". A name with
        // no dot stays unchanged.
        return callerClassName.substring(callerClassName.lastIndexOf(".") + 1);
    }
}
