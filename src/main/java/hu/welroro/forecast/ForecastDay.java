package hu.welroro.forecast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ForecastDay {
	public String temp_min;
	public String temp_max;
	public String modality;
	public String date;
	
	/**
	 * Returns null when the date does not parse; a malformed key yields null rather than an
	 * exception.
	 */
	public Date getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date r = null;
		try {
			r = sdf.parse(date);
		} catch (ParseException e) {}
		
		return r;
	}

	public String getDegrees() {
		return "<font color=\"red\">" + temp_max + "°</font> / <font color=\"blue\">" + temp_min + "°</font>";
	}
}
