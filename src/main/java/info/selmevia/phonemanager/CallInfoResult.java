package info.selmevia.phonemanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Call entries with the longest and the total call duration. The list starts empty.
 */
public class CallInfoResult {
		
	long longestCallDuration = 0;
	long totalCallDuration = 0;

	List<CalllogData> calls = new ArrayList<CalllogData>();
}
