package com.obdarix.pos.teatime.util;

/**
 * Console logging writes errors to standard error and info to standard output, each as "tag:
 * message".
 */
public class Logger
{
        public static void logError(String tag, String message) {
            System.err.println(tag + ": " + message);
        }

        public static void logInfo(String tag, String message) {
            System.out.println(tag + ": " + message);
        }
}
