package com.batch.android.e;

/**
 * States of the readiness tracker ({@link c_2}). It starts OFF; actions posted through
 * c_2.b(Runnable) run only while it is READY.
 */
public enum d
{
    OFF,
    READY
}
