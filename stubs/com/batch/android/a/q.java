package com.batch.android.a;

import android.util.Log;

/**
 * Stand-in for the Batch SDK's internal logger: writes its messages to the Android log.
 */
public class q
{
    private static final String TAG = "Batch";
    
    /**
     * Logs an error message
     */
    public static void b(String message)
    {
        Log.e(TAG, message);
    }
    
    /**
     * Logs a warning message
     */
    public static void c(String message)
    {
        Log.w(TAG, message);
    }
}
