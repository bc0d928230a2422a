/*
 * Per-contact call totals for one pie-chart slice: name, number, color, total duration and counts
 * of incoming, outgoing, missed and all calls.
 */
package info.selmevia.phonemanager;

public class CalllogPieData {
		
		public String name = "";
		public int color = 0;
		
		public long totalDuration = 0;
        public long incomingCount = 0;
        public long outgoingCount = 0;
        public long missedCount = 0;
        public long callCount = 0;
		
		public String number = "";
		
		public CalllogPieData() {
			
		}
}
