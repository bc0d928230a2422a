/*
 * Pairs a NetworkStats bucket with byte totals and a subscriber id.
 */
package info.selmevia.phonemanager;

import android.app.usage.NetworkStats;

public class NetworkStatBucketData  {
	
	NetworkStats.Bucket bucket;
	long txBytes;
	long rxBytes;
	String subscriberId = "";
	
}
