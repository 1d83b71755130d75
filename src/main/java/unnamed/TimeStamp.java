/*
 * Holds a slot number, thumbnail data, three file names and a time, and caches the time as display
 * text whenever it is set.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TimeStamp
{
	public final int slot;
	public int[] thumbnail;
	public String mapFile;
	public String antFile;
	public String binFile;
	private long timeMillis;
	private String timeText;
	
	public TimeStamp(int slot, int[] thumbnail, long timeMillis, String mapFile, String antFile, String binFile)
	{
		this.slot = slot;
		this.thumbnail = thumbnail;
		this.mapFile = mapFile;
		this.antFile = antFile;
		this.binFile = binFile;
		setTimeMillis(timeMillis);
	}
	
	/**
	 * Formats the time in the default time zone as month/day hour:minute, padding hour and minute
	 * to two digits. Calendar months start at 0, hence the +1; for example, March 5 at 9:07 gives
	 * 3/5 09:07.
	 */
	public void setTimeMillis(long timeMillis)
	{
		this.timeMillis = timeMillis;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timeMillis));
		timeText = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH)
			+ " " + (calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY)
			+ ":" + (calendar.get(Calendar.MINUTE) < 10 ? "0" : "") + calendar.get(Calendar.MINUTE);
	}
	
	public long getTimeMillis()
	{
		return timeMillis;
	}
	
	public String getTimeText()
	{
		return timeText;
	}
}
