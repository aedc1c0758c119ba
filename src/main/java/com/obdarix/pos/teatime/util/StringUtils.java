/*
 * Converts numeric text to numbers, removing "," group separators first and returning 0 instead of
 * throwing for null, empty or unparseable input.
 */
package com.obdarix.pos.teatime.util;

public class StringUtils {

	public static int toInt(String no) {

		int iamount = 0;
		if (no != null && !no.equalsIgnoreCase("")) {

			no = no.replace(",", "");

			// Decimals go through toFloat and are truncated toward zero, so "1,234.9" becomes
			// 1234.
			if (no.contains(".")) {
				iamount = (int) toFloat(no);
			} else {
				try {

					iamount = Integer.parseInt(no);
				} catch (Exception e) {
					// Text too large for int, such as "3000000000", falls back to float, and the
					// narrowing cast saturates at Integer.MAX_VALUE; non-numeric text gives 0.
					iamount = (int) toFloat(no);
				}

			}

		}
		return iamount;
	}

	public static float toFloat(String strFloat) {

		float amountVal = 0;
		if (strFloat != null && !strFloat.equalsIgnoreCase("")
				&& !strFloat.equalsIgnoreCase(".")) {
			strFloat = strFloat.replace(",", "");
			try {
				amountVal = Float.parseFloat(strFloat);
			} catch (Exception e) {
			}
		}
		return amountVal;
	}

	public static long toLong(String longNo1) {
		long longNo = 0;
		if (longNo1 != null && !longNo1.equalsIgnoreCase("")) {
			longNo1 = longNo1.replace(",", "");
			try {
				// Decimal text such as "12.5" does not parse as a long, so it yields 0 and logs an
				// error.
				longNo = Long.parseLong(longNo1);
			} catch (Exception e) {
				Logger.logError(StringUtils.class.getSimpleName(),
						"Error occurred while getLong" + e.toString());
			}
		}
		return longNo;
	}

	public static double toDouble(String strDouble) {
		double amountVal = 0;
		if (strDouble != null && !strDouble.equalsIgnoreCase("")) {
			if (strDouble.contains(",")) {
				strDouble = strDouble.replace(",", "");
			}
			try {
				amountVal = Double.parseDouble(strDouble);
			} catch (Exception e) {
				Logger.logError(StringUtils.class.getSimpleName(),
						"Error occurred while parsing as integer"
								+ e.toString());
			}
		}
		return amountVal;
	}

}
