/*
 * Serializable record of one titled set of slider values, stored and loaded whole by the settings
 * dialogs.
 */
package com.telrotia.GelApp;

import java.io.Serializable;

public class Settings implements Serializable{

	public int brightnessprogress;
	public int gaussianprogress;
	public int thresholdprogress;
	public int sigma;
	public int lambda;
	public int inverse;
	public String title;
	
}
