/*
 * Serializable bounding box, label and pixel count of one region; lists of these arrive as Intent
 * extras.
 */
package com.telrotia.GelApp.Markers;

import java.io.Serializable;

public class ConnectedComponent  implements Serializable{
	  public int left;
	  public int right;
	  public int top;
	  public int bottom;
	  public int label;
	  public int noPixels;
}
