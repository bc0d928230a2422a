/*
 * Holder pairing a numeric type and its name with a count for that type.
 */
package info.selmevia.phonemanager;

public class CallingTypeData {
		
		public int type = 0;
		public String name = "";
		public int typeCount = 0;
		
		public CallingTypeData() {
			
		}
}
