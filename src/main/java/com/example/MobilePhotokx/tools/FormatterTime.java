/*
 * Turns server timestamps into short texts giving how long ago something happened, and shortens
 * user names for display. Both GetDistance overloads end in the long version. The string version
 * first tries parse (raw milliseconds, /Date(...)/ or a full date-time), then a month-day-time
 * text, which it gives a year before measuring.
 */
package com.example.MobilePhotokx.tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示：把毫秒时间或服务器的时间文字转换为相对时间（刚刚、N分钟前、N小时前、N天前），
 * 更早的时间显示为 "2015.4.27,15:26:52" 格式。
 */
public class FormatterTime {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** 将时间转换为相对时间 */
	public String GetDistance(long time) {
		// A time in the future gives a negative distance, so it also shows as just now.
		long distance = System.currentTimeMillis() - time;
		if (distance < MINUTE)
			return "刚刚";
		if (distance < HOUR)
			return distance / MINUTE + "分钟前";
		if (distance < DAY)
			return distance / HOUR + "小时前";
		if (distance < 30 * DAY)
			return distance / DAY + "天前";
		return new SimpleDateFormat("yyyy.M.d,HH:mm:ss", Locale.CHINA).format(new Date(time));
	}

	/**
	 * 时间文字转换为相对时间。毫秒数、"/Date(ms-zzzz)/"、"yyyy-MM-dd HH:mm:ss" 或 "09 11 12:03"
	 * (月 日 时:分) 格式会被转换；其他文字（包括本类已转换过的文字）原样返回。
	 */
	public String GetDistance(String time) {
		if (time == null)
			return "";
		String text = time.trim();
		long ms = parse(text);
		if (ms >= 0)
			return GetDistance(ms);
		if (!text.matches("\\d{1,2} \\d{1,2} \\d{1,2}:\\d{2}"))
			return time;
		Date date = new SimpleDateFormat("MM dd HH:mm", Locale.CHINA).parse(text,
				new ParsePosition(0));
		// no year in the text: this year, or last year for a date still to come
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		c.setTime(date);
		c.set(Calendar.YEAR, year);
		// The one-day margin keeps a time slightly ahead of now in this year; anything more than a
		// day ahead is taken to be from last year.
		if (c.getTimeInMillis() > System.currentTimeMillis() + DAY)
			c.add(Calendar.YEAR, -1);
		return GetDistance(c.getTimeInMillis());
	}

	/** 服务器的时间文字 (PT) 转换为毫秒；无法识别时为 0 */
	public static long stringToLong(String time) {
		long ms = time == null ? -1 : parse(time.trim());
		return ms < 0 ? 0 : ms;
	}

	/** 显示用的用户名：过长时截短，保留末尾的 "(vip)" 标记 */
	public static String StringFormatter(String name) {
		if (name == null)
			return "";
		String vip = "";
		name = name.trim();
		if (name.endsWith("(vip)")) {
			vip = "(vip)";
			name = name.substring(0, name.length() - 5);
		}
		if (name.length() > 10)
			name = name.substring(0, 10) + "...";
		return name + vip;
	}

	/** Milliseconds of a digit text, a "/Date(ms-zzzz)/" text or a date text; -1 if none fits. */
	private static long parse(String time) {
		if (time.startsWith("/Date(")) {
			// The regex keeps the leading, optionally negative digits and drops the offset and
			// closing text, so "/Date(1000+0800)/" gives 1000.
			String digits = time.substring(6).replaceAll("^(-?\\d+).*$", "$1");
			return digits.matches("-?\\d+") ? Long.parseLong(digits) : -1;
		}
		if (time.matches("\\d{1,18}"))
			return Long.parseLong(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(time, pos);
		return date != null && pos.getIndex() == time.length() ? date.getTime() : -1;
	}
}
