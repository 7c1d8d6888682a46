package com.batch.android;

/**
 * Stand-in for the Batch SDK's Offer: an offer that com.batch.android.e.c_2 hands from its
 * actions to its listener. c_2 only passes it on, so it has no members.
 */
public class Offer
{
}
