/*
 * Formats and parses dates as strings, mostly in the "dd-MM-yyyy" pattern, with a fresh
 * SimpleDateFormat per call in the device's default time zone and locale. Parsing helpers never
 * throw; they fall back to the input, to false or to an empty string.
 */
package com.obdarix.pos.teatime.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static String todayDate() {
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		String yourDate = format.format(new Date());

		return yourDate;
	}
	
	public static String toIsoDate(String date){
     
	     SimpleDateFormat formatter1=new SimpleDateFormat("dd-MM-yyyy");
	    Date date1;
		try {
			
			date1 = formatter1.parse(date);
			 SimpleDateFormat formatter2=new SimpleDateFormat("yyyy-MM-dd");
			 // The parser is lenient by default, so an out-of-range day such as 31 in a 30-day
			 // month rolls into the next month instead of failing; text that cannot parse is
			 // returned unchanged.
			 date = formatter2.format(date1);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static String addMonths(String givenDate,int months){
		String dt=givenDate;
		
    try {
	       SimpleDateFormat sdfmonth = new SimpleDateFormat("dd-MM-yyyy");
	        Date date = sdfmonth.parse(givenDate);
	        java.util.Calendar calendar = Calendar.getInstance();
	        calendar.setTime(date);
	        // Calendar.add clamps the day to the target month's length, so day 31 plus one month
	        // into a 30-day month gives day 30; a negative months value moves backwards.
	        calendar.add(Calendar.MONTH, months);
	       dt = sdfmonth.format(calendar.getTime()); 
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dt;
	}
	
	public static boolean isOnOrAfter(String current, String given){
		
		boolean res = false;
		try {
			SimpleDateFormat sdformat = new SimpleDateFormat("dd-MM-yyyy");
			Date d1 = null;
			Date d2 = null;
			 d1 = sdformat.parse(current);
			 d2 = sdformat.parse(given);
		 System.out.println("date1 : " + sdformat.format(d1));
	     System.out.println("date2 : " + sdformat.format(d2));
	     // True when current is the same day as given or later; if either string fails to parse,
	     // res stays false.
	     if(d1.equals(d2)||d1.after(d2)){
	    	 res = true;
	     }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	public static String currentDate() {
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		String yourDate = format.format(new Date());

		return yourDate;
	}

	public static String formatTimestamp(String timestamp) {

		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		Date date = new Date();

		String yourDate = "";
		try {
			// The input is epoch milliseconds as text; toLong turns unreadable text into 0, which
			// formats as the epoch start, and any exception leaves the empty string.
			Timestamp ts = new Timestamp(StringUtils.toLong(timestamp));
			date = new Date(ts.getTime());

			yourDate = format.format(date);
		} catch (Exception e) {

		}

		return yourDate;
	}

	public static String currentHourMinute() {

		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String hourMinute = format.format(Calendar.getInstance().getTime());

		return hourMinute;
	}

	public static String currentTimestampId() {

		SimpleDateFormat format1 = new SimpleDateFormat("ddMMyyyyHHmmss");

		// Parsing the digits as a long drops a leading zero, so on days 1 to 9 the id has 13
		// digits instead of 14.
		long num = StringUtils.toLong(format1.format(Calendar.getInstance()
				.getTime()));
		return num + "";
	}

	public static String currentDateTime() {

		Date date = new Date();

		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String date1 = sdf1.format(date);

		return date1;

	}

	public static String currentTimeOfDay() {

		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		String timeStamp = format.format(Calendar.getInstance().getTime());

		return timeStamp;
	}
}
