/*
 * Holds only a private log tag constant and declares no methods.
 */
package sk.dorvaro.newintervaltimerad1.helper;

public class GoogleFIT
{
	private static final String TAG = "New Interval Timer";
}
