/*
 * Holds one forecast entry: time in epoch seconds, condition id and text, rain amount, temperature
 * and wind; the constructor takes wind before temperature.
 */
package com.mellerel.stendipanni;

public class Weather{
	long time;
	int code;
	String desc;
	double rq;
	double temp;
	double wind;
	public Weather(long time, int code, String desc, double rq, double curSpeed, double curTemp){
		this.time = time;
		this.code = code;
		this.desc = desc;
		this.rq = rq;
		temp = curTemp;
		wind = curSpeed;
	}
	public String toString(){
		return "Time=" + time + " Code=" + code + " Desc=" + desc + " Rain=" + rq;
	}
}
