package uk.co.tellefen.listengine;

import java.util.Calendar;
import java.util.Date;

/**
 * Turns a date into a "Published ... ago" phrase using the largest whole unit.
 */
public class TimeAgoFormatter {
	   /**
	    * 
	    * @param date the publication date
	    * @return <pre>Published 3 minutes ago</pre><pre>Published 4 days ago</pre><pre>Published 1 year 2 months ago</pre>
	    */
	   public static String formatTimeAgo(Date date) {
	      /**
	       * Use the calendars to get the difference in milliseconds and create
	       * date objects
	       */
	      Calendar c2 = Calendar.getInstance();
	      Calendar c3 = Calendar.getInstance();
	      c2.setTime(new Date());
	      c3.setTime(date);
	      // A future date gives a negative difference, which falls into the seconds branch, e.g.
	      // "Published -5 seconds ago".
	      long diffInMillis = c2.getTimeInMillis() - c3.getTimeInMillis();
	      /** Do the "heavy lifting" */
	      long secDiff = (diffInMillis / 1000);
	      long minDiff = (diffInMillis / (60 * 1000));
	      long hourDiff = (diffInMillis / (60 * 60 * 1000));
	      long dayDiff = (diffInMillis / (60 * 60 * 1000 * 24));
	      /** The value that will be returned */
	      String stringValue = "";
	      if (secDiff < 60) {
	         stringValue = secDiff == 1 ? secDiff + " second" : secDiff + " seconds";
	      } else if (minDiff < 60) {
	         stringValue = minDiff == 1 ? minDiff + " minute" : minDiff + " minutes";
	      } else if (hourDiff < 24) {
	         stringValue = hourDiff == 1 ? hourDiff + " hour" : hourDiff + " hours";
	      } else if (dayDiff < 365) {
	         stringValue = dayDiff == 1 ? dayDiff + " day" : dayDiff + " days";
	      } else {
	         // Years count as 365 days and months as 30, so 400 days gives "1 year 1 month" and
	         // the leftover 5 days are dropped.
	         long years = dayDiff / 365;
	         dayDiff = dayDiff % 365;
	         long months = dayDiff / 30;
	         dayDiff = dayDiff % 30;
	         stringValue = years == 1 ? years + " year" : years + " years";
	         if (months != 0) {
	            stringValue += months == 1 ? " " + months + " month" : " " + months + " months";
	        }
	      }
	      
	      stringValue = "Published " + stringValue + " ago";
	      
	      /** Finally, return the stringValue */
	      return stringValue;
	   }
	   
}
