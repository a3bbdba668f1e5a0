/*
 * Reads an image's EXIF tags into a map of mostly string values keyed pic_name, pic_path,
 * create_time, focal_length, exposure, aperture, iso, camera, orientation, width, height, latitude
 * and longitude. Capture time is reduced to a millisecond-count string, and several fields are cut
 * to 30 characters. When ExifInterface cannot open the file, only the name and path are present.
 * Private helpers convert degree/minute/second rationals and name weekdays in Chinese, but getEXIF
 * itself does not call them.
 */
package com.example.MobilePhotokx.webtool;

import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class GetEXIF {
	
		/**
		 * takeTime is a fallback capture time in milliseconds, used only when the DateTime tag is
		 * absent; 0 means use the file's last-modified time instead.
		 */
		public static HashMap<String, Object> getEXIF(String stringPath,long takeTime){
			HashMap<String, Object> exif_list = new HashMap<String, Object>();
	    	
	    	File file = new File(stringPath);
	    	exif_list.put("pic_name", file.getName());
	    	exif_list.put("pic_path", stringPath);
	    	ExifInterface exif = null;
	    	
	    	// An IOException is swallowed, leaving exif null, so the returned map then holds only
	    	// pic_name and pic_path.
	    	try {
	    	    exif = new ExifInterface(stringPath);
	    	} catch (IOException e) {
	    	}
	    	
    	    if (exif != null) {
    	        // 拍摄时间
    	    	String take_photo=exif.getAttribute(ExifInterface.TAG_DATETIME);
    	    	String take_time = "";
    	    	if(take_photo==null){
    	    		if(takeTime==0){
    	    			long last_modify=file.lastModified();
    	    			take_time=String.valueOf(last_modify);
    	    		}else{
    	    			// takeTime is already milliseconds, not a "yyyy-MM-dd HH:mm:ss" text
    	    			take_time = String.valueOf(takeTime);
    	    			if(take_time.length()>30){
    	    				take_time=String.valueOf(file.lastModified());
    	    			}
    	    		}
    	    	}else{
    	    		take_time = take_photo;   
    	    		// EXIF DateTime separates the date parts with colons, not dashes. The text is
    	    		// parsed in the device's default time zone and becomes epoch milliseconds;
    	    		// unparseable text falls back to the file's last-modified time.
    	    		SimpleDateFormat sformat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    	    		try {
						Date date = sformat.parse(take_time);
	    	        	take_time=String.valueOf(date.getTime());
	    	        	Log.e("take_time", take_time);
					} catch (ParseException e) {
						take_time=String.valueOf(file.lastModified());
						e.printStackTrace();
					}
    	    		if(take_time.length()>30){
    	    			take_time=String.valueOf(file.lastModified());
    	    		}
    	    	}
    	        // In every branch create_time ends up as a decimal millisecond count in text form.
    	        exif_list.put("create_time", take_time);
    	        // 焦距
    	        String f_len=exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);    	        
    	        exif_list.put("focal_length", f_len);
    	        // 曝光
    	        String exposure = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
    	        // Appending "" turns a missing tag into the text "null", so a missing exposure
    	        // skips parsing and is stored as null.
    	        String temp=exposure+"";
    	        if(!temp.equals("null")){
	    	        try{
	    	        	double tv=Double.parseDouble(exposure);
	    	        	// Fractions under one second become "1/N" with N truncated, so 0.25 gives
	    	        	// 1/0.25 = 4 and "1/4". Values of 1 or more keep their raw text.
	    	        	if(tv<1){
	    	        	    tv=1/tv;
	    	        	    exposure ="1/"+(int)tv;
	    	        	}
	    	        	if(exposure.length()>30){
	    	        	    exposure = exposure.substring(0, 30);
	    	        	}
	    	        }catch (Exception e) {
	    	        	Log.e("exposure", exposure);
					}
    	        }
    	        exif_list.put("exposure", exposure);
    	        // 光圈
    	        String apeture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
    	        if(apeture!=null){
    	        	if(apeture.length()>30){
    	        		apeture = apeture.substring(0, 30);
    	        	}
    	        }
    	        exif_list.put("aperture", apeture);
    	        // sensitivity ISO
    	        String iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
    	        if(iso!=null){
    	        	if(iso.length()>30){
    	        		iso = iso.substring(0, 30);
    	        	}
    	        }
    	        exif_list.put("iso", iso); 
    	        // 白平衡
    	        String wb = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
    	        // 制造商
    	        String brand = exif.getAttribute(ExifInterface.TAG_MAKE);
    	        // 型号
    	        String model = exif.getAttribute(ExifInterface.TAG_MODEL);
    	        //设备brand
    	        String device =brand+" "+model;
    	        if(device.length()>30){
	        		device = device.substring(0, 30);
	        	}
    	        exif_list.put("camera", device);
    	        // 方向
    	        int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);    	        
    	        String orientation="0";    	          
    	        switch (orient) {    	        
    	        case ExifInterface.ORIENTATION_ROTATE_90:    	        
    	            orientation="1";    	        
    	            break;    	        
    	        case ExifInterface.ORIENTATION_ROTATE_180:    	        
    	            orientation="2";    	        
    	            break;    	        
    	        case ExifInterface.ORIENTATION_ROTATE_270:
    	            orientation="3";    	        
    	            break;    	        
    	        case ExifInterface.ORIENTATION_NORMAL:    	        
    	            orientation="0";    	
    	            break;    	        
    	        default:    	        
    	            break;    	        
    	        }    	
    	        exif_list.put("orientation", orientation);
    	        // width
    	        String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
    	        exif_list.put("width", width);
    	        // height
    	        String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
    	        exif_list.put("height", height);
    	        //Gps纬度
    	        String latitude=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
    	        exif_list.put("latitude", latitude);
    	        //Gps经度 
    	        String longitude=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
    	        exif_list.put("longitude", longitude);
    	       }
    	        
    	    return exif_list;
		}
 
    	/**    	
         * 将度分秒中的小数部分转化成度 	
         * @param tmp 度分秒中的秒数的元素   	
         * @return 转化后的度的double数据     	
         */    	
         private static double getDecTitude(String tmp){    
        	// Expects three comma-separated rationals for degrees, minutes and seconds, so
        	// "30/1,15/1,0/1" gives 30 + 15/60 + 0/3600 = 30.25. Input without commas makes
        	// substring throw, and 0.0 is returned.
        	double location=0.0;
         try{    	        
        	 String deg=tmp.substring(0,tmp.indexOf(","));  //度的小数          
        	 String min=tmp.substring(tmp.indexOf(",")+1,tmp.lastIndexOf(","));   //分的小数 
        	 String sec=tmp.substring(tmp.lastIndexOf(",")+1,tmp.length());//秒的小数 
        	 location=(FractoDouble(deg)+FractoDouble(min)/60+FractoDouble(sec)/3600);  
        	 }    	        
        	 catch(Exception e){ }    		
        	 return location;    	
        }     
    	/**     
    	 * 将字符型的分数转化为小数
    	 */    	
    	private static double FractoDouble(String frac){
    		// Splits at the first slash, so "15/2" gives 7.5. Text without a slash returns 0.0,
    		// while a zero denominator yields Infinity or NaN, because double division does not
    		// throw.
    		double d=0.0;      
    		try{           
    			String fenzi=frac.substring(0,frac.indexOf("/"));//分子值         
    			String fenmu=frac.substring(frac.indexOf("/")+1,frac.length());//分母值          
    			d=Double.parseDouble(fenzi)/Double.parseDouble(fenmu);       
    		}        
    		catch(Exception e){  
                }         
    		return d; 
    		}  

		/*
		 * 此方法带有一个时间戳，返回星期几
		 * */
		public String getWeek(long time) {
			// Formatting to yyyy-MM-dd and parsing back moves the time to local midnight of the
			// same day, which leaves the weekday unchanged.
			String datatime=new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
			
		    Calendar c = Calendar.getInstance();
		    try {
		        c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(datatime));
		    } catch (ParseException e) {

		        e.printStackTrace();
		    }  
		    String week = "";

		    // Every DAY_OF_WEEK value has a case, so the result is never empty.
		    switch (c.get(Calendar.DAY_OF_WEEK)) {
		    case Calendar.SUNDAY:

		        week = "星期日";

		        break;

		    case Calendar.MONDAY:

		        week = "星期一";

		        break;

		    case Calendar.TUESDAY:

		        week = "星期二";

		        break;

		    case Calendar.WEDNESDAY:

		        week = "星期三";
		        break;
		    case Calendar.THURSDAY:

		        week = "星期四";
		        break;
		    case Calendar.FRIDAY:

		        week = "星期五";
		        break;
		    case Calendar.SATURDAY:

		        week = "星期六";
		        break;            
		    }      
		    return week;  
		} 
		/*
		 * 根据时间戳或日期字符串返回星期几
		 * */
		private static String getWeek(String d){   
    		// A string of digits is read as epoch milliseconds. Anything else must start with
    		// yyyy-MM-dd, and a non-numeric string shorter than ten characters throws from
    		// substring.
    		String week="";  
			String datatime;
    		SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				long data=Long.parseLong(d);
				datatime=sformat.format(new Date(data));
			} catch (Exception e) {
				datatime=d.substring(0, 10);
			}
    		Calendar c=Calendar.getInstance(); 
    		// If parsing fails, c keeps the current time, so today's weekday is returned.
    		try {
    			c.setTime(sformat.parse(datatime));
    		} catch (ParseException e) {
			e.printStackTrace();  
    		}   
    		switch(c.get(Calendar.DAY_OF_WEEK)){    		
	    		case Calendar.SUNDAY:      		  
	    			week = "星期日"; 
	    			break;   
	    		case Calendar.MONDAY:  
	    			week = "星期一";          
	    			break;           
	    		case Calendar.TUESDAY:      
	    			week = "星期二";          
	    			break;         
	    		case Calendar.WEDNESDAY:   
	    			week = "星期三"; 
	    			break;         
	    		case Calendar.THURSDAY:       
	    			week = "星期四";   
                       break; 
	    		case Calendar.FRIDAY:        
	    			week = "星期五";         
	                   break;    
	    		case Calendar.SATURDAY:     
	    			week = "星期六";    
	                break;    
	    		default:     
	    				week="";     
	    				break;       
			}      
 return week;  
 } 

}
