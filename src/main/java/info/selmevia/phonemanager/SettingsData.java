/*
 * A plain mutable record of strings, flags, numbers and counters, with no behaviour of its own.
 * The constructor gives every string an empty value, every flag false and every counter zero. The
 * number fields valueF through valueM and limitN start at -999. modeO and modeP start at -1
 * instead.
 */
package info.selmevia.phonemanager;

class SettingsData
{
	String title;
	String subtitle;
	
	String summary;
	
	String footer;
	boolean flagE;
	int valueF;
	
	boolean flagG;
	int valueH;
	int valueI;
	int valueJ;
	int valueK;
	
	String textL;
	int valueM;
	
	public int limitN;
	public int modeO;
	public int modeP;

	int countQ;
	int countR;

	int countS;
	int countT;

	int countU;
	int countV;

	int countW;
	int countX;

	int countY;

	public String textZ = "";

	public boolean flagA;

	public String textB = "";

	public int countC;

	public SettingsData()
	{
		title = "";
		subtitle = "";
		summary = "";
		footer = "";

		flagE = false;
		valueF = -999;

		flagG = false;
		valueH = -999;
		valueI = -999;
		valueJ = -999;
		valueK = -999;

		textL = "";
		valueM = -999;

		countQ = 0;
		countR = 0;
		countS = 0;
		countT = 0;
		countU = 0;
		countV = 0;
		countW = 0;
		countX = 0;
		countY = 0;

		limitN = -999;

		modeO = -1;
		modeP = -1;

		textZ = "";

		flagA = false;
		textB = "";
		countC = 0;
	}
}
