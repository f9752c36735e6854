/*
 * Serializable saved standard: title, image path and marker regions, which MarkerSaveDialog fills
 * and writes under its title.
 */
package com.telrotia.GelApp.Markers;

import java.io.Serializable;
import java.util.ArrayList;

public class MarkerStandard implements Serializable{
	public String title;
	public String imgsrc;
	public ArrayList<MarkerConnectedComponent> markerslist;

    public String getTitle() {
        return this.title;
    }

    public ArrayList<MarkerConnectedComponent> getmarkers() {
        return this.markerslist;
    }
}
