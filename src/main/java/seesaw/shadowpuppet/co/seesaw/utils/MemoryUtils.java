/*
 * Reads Java heap figures from Runtime, sorts the maximum heap into three size buckets, flags low
 * memory at ninety percent heap use, and logs the device's heap limits from ActivityManager. The
 * available-memory, bucket and ninety-percent checks all build on getMaxMemory and getUsedMemory,
 * so those two define every figure here. No state is kept between calls.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class MemoryUtils {

	/**
	 * Byte counts: MEGABYTES_1 is 1,048,576 bytes, so MEGABYTES_96 is 100,663,296.
	 */
	public final static long MEGABYTES_1 = 1 * 1024 * 1024;
	public final static long MEGABYTES_64 = 64 * MEGABYTES_1;
	public final static long MEGABYTES_96 = 96 * MEGABYTES_1;
	public final static long MEGABYTES_128 = 128 * MEGABYTES_1;
	public final static long MEGABYTES_192 = 192 * MEGABYTES_1;

	public final static int DEVICE_MEMORY_LARGE = 3;
	public final static int DEVICE_MEMORY_MEDIUM = 2;
	public final static int DEVICE_MEMORY_SMALL = 1;

	private final static String LOG_TAG = "MemoryUtils";

	public static long getAvailableMemory() {
		// Heap not yet claimed from the system also counts as available, because used bytes are
		// subtracted from the maximum rather than from the current heap size.
		final long availableMemory = getMaxMemory() - getUsedMemory();

		return availableMemory;
	}

	public static int getDeviceMemorySizeBucket() {
		final long maxMemory = getMaxMemory();

		// Example: a 128 MB maximum fails the 192 MB test and passes the 96 MB one, giving
		// DEVICE_MEMORY_MEDIUM.
		if (maxMemory >= MEGABYTES_192) {
			return DEVICE_MEMORY_LARGE;
		} else if (maxMemory >= MEGABYTES_96) {
			return DEVICE_MEMORY_MEDIUM;
		} else if (maxMemory < MEGABYTES_96) {
			return DEVICE_MEMORY_SMALL;
		}
		return -1;
	}

	public static long getMaxMemory() {
		final Runtime rt = Runtime.getRuntime();

		// Maximum available memory
		return rt.maxMemory();
	}

	public static long getUsedMemory() {
		final Runtime rt = Runtime.getRuntime();

		// Memory currently allocated to the heap
		final long totalMemory = rt.totalMemory();

		// Used memory.
		final long usedMemory = totalMemory - rt.freeMemory();

		return usedMemory;
	}

	public static boolean isRunningLowMemory() {
		// True whenever Utils.isKindleFire() is true, whatever the actual heap use.
		return isUtilizingAtLeastNinetyPercentMemory() || Utils.isKindleFire();
	}

	/**
	 * 
	 * @return whether used memory is greater or equal to ninety percent of
	 *         maximum memory allocated to the Java VM heap.
	 */
	public static boolean isUtilizingAtLeastNinetyPercentMemory() {

		final long maxMemory = getMaxMemory();
		Log.w(LOG_TAG, "Max memory: " + maxMemory);

		final long usedMemory = getUsedMemory();
		Log.w(LOG_TAG, "Used memory: " + usedMemory);

		Log.w(LOG_TAG, "Available memory: " + (maxMemory - usedMemory));

		// The cast comes before the division so the ratio is not truncated to 0; 231 MB used of
		// 256 MB gives about 0.902 and returns true, while 230 MB gives about 0.898 and returns
		// false.
		final double memoryPercent = (double) usedMemory / maxMemory;

		return memoryPercent >= 0.90;
	}

	public static void logAppMemoryStats(Context context) {
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Both figures are megabytes as ActivityManager reports them.
		Log.v(LOG_TAG, "Max default heap memory in Megabytes: "
				+ Integer.toString(activityManager.getMemoryClass()));
		Log.v(LOG_TAG, "Max large heap memory in Megabytes: "
				+ Integer.toString(activityManager.getLargeMemoryClass()));
	}
}
