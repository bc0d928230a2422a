package info.selmevia.phonemanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Call entries for the startTime to endTime range. The list starts empty.
 */
public class CallInfoResult {
		
	long startTime = 0;
	long endTime = 0;

	List<CalllogData> calls = new ArrayList<CalllogData>();
}
