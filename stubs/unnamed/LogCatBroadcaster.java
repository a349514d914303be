/*
 * Its start ignores the context and keeps no state.
 */
package unnamed;

import android.content.Context;

/**
 * Stand-in for an IDE's log hook that the app starts in each activity; the real one ships with the IDE
 * and can't be had. Here it does nothing: the log stays where android.util.Log puts it.
 */
public final class LogCatBroadcaster {

	public static void start(Context context) {
	}
}
