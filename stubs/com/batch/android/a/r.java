package com.batch.android.a;

/**
 * Stand-in for the Batch SDK's unchecked exception thrown when an offer finds no listener to
 * redeem it; com.batch.android.e.c_2 catches it and saves the offer for later.
 */
public class r extends RuntimeException
{
}
