/*
 * Holds one forecast span: its start and end in epoch seconds, plus its go flag.
 */
package com.mellerel.stendipanni;

public class Stendi{
	long start;
	long end;
	boolean go;
	public Stendi(long start, long end, boolean go){
		this.start = start;
		this.end = end;
		this.go = go;
	}
	public String toString(){
		return start + " " + end + " " + go;
	}
}
