/*
 * Converts profile choices shown as text into code strings and back. Jobs map between six enum
 * constants and "0" to "5", and three yes/no fields map "是" to "1".
 */
package norvavo.adwiki.utils;

public class TransferFieldUtils {
	private enum Jobs {業務,企劃,設計,公關,營運,其他};
	//從TextView取得職務字串傳回int String
	public static final String getJobInt(String str) {		
		// str must be non-null. Empty text gives "0", and text matching no constant makes
		// Jobs.valueOf throw IllegalArgumentException before the switch is reached.
		if(str.isEmpty()) {
			return "0";
		} else {
			Jobs currentJob = Jobs.valueOf(str);
			switch(currentJob) {
				case 業務:
					return "0";
				case 企劃:
					return "1";
				case 設計:
					return "2";
				case 公關:
					return "3";
				case 營運:
					return "4";
				case 其他:
					return "5";
				default:
					return "0";
			}
		}		
	}
	
	//從數字取得TextView職務字串
	public static final String getJobString(int i) {
		// Inverse of getJobInt for 0 to 5. Any other number gives "", which getJobInt turns into
		// "0", so getJobString(9) round-trips to "0".
		switch(i) {
			case 0:
				return "業務";
			case 1:
				return "企劃";
			case 2:
				return "設計";
			case 3:
				return "公關";
			case 4:
				return "營運";
			case 5:
				return "其他";
			default:
				return "";
		}
	}

	//從TextView取得電子報String傳回int String
	public static final String getEpaperInt(String str) {
		// Any text other than "是", including "否" and "", yields "0", and a null argument throws
		// NullPointerException at equals; getAdInt and getAdanalysisInt follow the same rule.
		String epaperOption = "0";
		if(str.equals("是")) {
			epaperOption = "1";
		} else if(str.equals("否")) {
			epaperOption = "0";
		}
		return epaperOption;
	}
	
	//從TextView取得接受廣告String傳回int String
	public static final String getAdInt(String str) {
		String option = "0";
		if(str.equals("是")) {
			option = "1";
		} else if(str.equals("否")) {
			option = "0";
		}
		return option;
	}	
	
	//從TextView取得廣告分析String傳回int String
	public static final String getAdanalysisInt(String str) {
		String option = "0";
		if(str.equals("是")) {
			option = "1";
		} else if(str.equals("否")) {
			option = "0";
		}
		return option;
	}	
}
