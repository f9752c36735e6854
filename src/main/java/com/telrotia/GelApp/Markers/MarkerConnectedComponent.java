/*
 * Serializable bounding box, colour array and value of one marker region, kept in a
 * MarkerStandard's list.
 */
package com.telrotia.GelApp.Markers;

import java.io.Serializable;

public class MarkerConnectedComponent implements Serializable{

	public int[] color;
	public int left;
	public int right;
	public int top;
	public int bottom;
	public int value;
	

}
