package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TimeStamp
{
	public final int kind;
	public int[] counts;
	public String title;
	public String subtitle;
	public String note;
	private long timeMillis;
	private String timeText;
	
	public TimeStamp(int kind, int[] counts, long timeMillis, String title, String subtitle, String note)
	{
		this.kind = kind;
		this.counts = counts;
		this.title = title;
		this.subtitle = subtitle;
		this.note = note;
		setTimeMillis(timeMillis);
	}
	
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
