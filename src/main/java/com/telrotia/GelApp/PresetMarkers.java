/*
 * Builds four fixed marker standards in code, each a titled MarkerStandard holding an ordered list
 * of bands. A band is a MarkerConnectedComponent carrying a bounding box (top, bottom, left,
 * right), a numeric value and a three-element color. Each factory method allocates every object
 * afresh on each call, keeps no state and needs no call order, so a caller may change the returned
 * standard without touching later results.
 */
package com.telrotia.GelApp;

import com.telrotia.GelApp.Markers.MarkerConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.util.ArrayList;

/**
 * Holds no fields; every method is an independent factory, so any instance works and instances can
 * be created freely.
 */
public class PresetMarkers {
	
	
	
	/**
	 * Returns a protein standard of 9 bands, ordered from the band with the smallest top (value
	 * 250) to the largest top (value 10), so value falls as top grows.
	 */
	public MarkerStandard createSM1811Marker()
	{
		// A new standard per call keeps separate callers from sharing one mutable object.
		MarkerStandard m = new MarkerStandard();
		// The " (Protein)" suffix matters: MarkerSelectionDialog's edit path picks the Protein
		// type by looking for "(Protein)" in the title and strips everything from the last " (" to
		// get the bare name, for example "SM1811 marker".
		m.title= "SM1811 marker (Protein)";
		// List order follows position down the image: the tops run 51, 121, 166, 204, 250, 323,
		// 367, 437, 501 and never decrease.
		ArrayList<MarkerConnectedComponent> markerslist = new ArrayList<MarkerConnectedComponent>();
		// First band box: 66 - 51 = 15 tall and 71 - 7 = 64 wide.
		MarkerConnectedComponent mc= new MarkerConnectedComponent();
		mc.bottom= 66 ;
		mc.left=  7 ;
		mc.right=  71 ;
		mc.top=  51;
		mc.value=250;
		// Unlike the DNA ladders below, each band of this standard gets its own color triple.
		mc.color=new int[]{195,211,244};
		markerslist.add(mc);
		// A fresh object is needed before each band; reusing the previous one would overwrite the
		// band already added, leaving the list with repeated references to one object.
		mc= new MarkerConnectedComponent();
		mc.bottom= 137 ;
		mc.left=  9 ;
		mc.right=  73 ;
		mc.top=  121;
		mc.value=130;
		mc.color=new int[]{187,204,222};
		markerslist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 186 ;
		mc.left=  3 ;
		mc.right=  80 ;
		mc.top=  166;
		mc.value=100;
		mc.color=new int[]{123,157,205};
		markerslist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 227 ;
		mc.left=  1 ;
		mc.right=  84 ;
		mc.top=  204;
		mc.value=70;
		mc.color=new int[]{218,107,78};
		markerslist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 268 ;
		mc.left=  5 ;
		mc.right=  80 ;
		mc.top=  250;
		mc.value=55;
		mc.color=new int[]{146,169,211};
		markerslist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 346 ;
		mc.left=  5 ;
		mc.right=  80 ;
		mc.top=  323;
		mc.value=35;
		mc.color=new int[]{148,173,214};
		markerslist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 387 ;
		mc.left=  3 ;
		mc.right=  80 ;
		mc.top=  367;
		mc.value=25;
		mc.color=new int[]{220,147,128};
		markerslist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 461 ;
		mc.left=  1 ;
		mc.right=  84 ;
		mc.top=  437;
		mc.value=15;
		mc.color=new int[]{98,133,188};
		markerslist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 523 ;
		mc.left=  1 ;
		mc.right=  80 ;
		mc.top=  501;
		mc.value=10;
		mc.color=new int[]{178,201,123};
		markerslist.add(mc);
		// The list is attached only after all bands are added, so the standard never exposes a
		// partly built list to this method's caller.
		m.markerslist = markerslist;
		return m;
	}
	/**
	 * Returns a DNA standard of 19 bands, values from 10000 down to 100, with tops rising from 3
	 * to 297 in the same order.
	 */
	public MarkerStandard create2LogMarker()
	{
		MarkerStandard m = new MarkerStandard();
		// Ends in " (DNA)", so the dialog's edit path, finding no "(Protein)", treats it as DNA,
		// and stripping at the last " (" leaves "2 Log marker".
		m.title= "2 Log marker (DNA)";
		ArrayList<MarkerConnectedComponent> mylist = new ArrayList<MarkerConnectedComponent>();
		MarkerConnectedComponent mc= new MarkerConnectedComponent();
		mc.bottom= 9 ;
		mc.left=  3 ;
		mc.right=  41 ;
		mc.top=  3;
		// Largest value sits at the smallest top; the same pattern holds for every band below it
		// in this method.
		mc.value=10000;
		// Apart from the first two bands (240 and 253), every band here uses the same gray triple
		// 247, 247, 247.
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 14 ;
		mc.left=  3 ;
		mc.right=  41 ;
		mc.top=  10;
		mc.value=8000;
		mc.color=new int[]{253,253,253};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 21 ;
		mc.left=  4 ;
		mc.right=  40 ;
		mc.top=  15;
		mc.value=6000;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 26 ;
		mc.left=  4 ;
		mc.right=  39 ;
		mc.top=  21;
		mc.value=5000;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 34 ;
		mc.left=  4 ;
		mc.right=  40 ;
		mc.top=  30;
		mc.value=4000;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 51 ;
		mc.left=  4 ;
		mc.right=  40 ;
		mc.top=  44;
		mc.value=3000;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 77 ;
		mc.left=  5 ;
		mc.right=  38 ;
		mc.top=  72;
		mc.value=2000;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 104 ;
		mc.left=  4 ;
		mc.right=  40 ;
		mc.top=  96;
		mc.value=1500;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 126 ;
		mc.left=  4 ;
		mc.right=  40 ;
		mc.top=  119;
		mc.value=1200;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 144 ;
		mc.left=  4 ;
		mc.right=  41 ;
		mc.top=  138;
		mc.value=1000;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 153 ;
		mc.left=  4 ;
		mc.right=  41 ;
		mc.top=  149;
		mc.value=900;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 165 ;
		mc.left=  5 ;
		mc.right=  41 ;
		mc.top=  160;
		mc.value=800;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 176 ;
		mc.left=  4 ;
		mc.right=  40 ;
		mc.top=  171;
		mc.value=700;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 190 ;
		mc.left=  5 ;
		mc.right=  41 ;
		mc.top=  185;
		mc.value=600;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 208 ;
		mc.left=  3 ;
		mc.right=  41 ;
		mc.top=  199;
		mc.value=500;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 226 ;
		mc.left=  5 ;
		mc.right=  40 ;
		mc.top=  218;
		mc.value=400;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 249 ;
		mc.left=  6 ;
		mc.right=  39 ;
		mc.top=  241;
		mc.value=300;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 274 ;
		mc.left=  7 ;
		mc.right=  38 ;
		mc.top=  266;
		mc.value=200;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 306 ;
		mc.left=  6 ;
		mc.right=  37 ;
		mc.top=  297;
		mc.value=100;
		mc.color=new int[]{247,247,247};
		mylist.add(mc);
		// Adjacent boxes may touch: the band with value 6000 ends at 21 and the one with value
		// 5000 starts at 21.
		m.markerslist = mylist;
		
		return m;
	}
	/**
	 * Returns a DNA standard of 10 bands with values stepping down by 100, from 1000 to 100, and
	 * tops rising from 52 to 246.
	 */
	public MarkerStandard create100BpMarker()
	{
		MarkerStandard m = new MarkerStandard();
		// The " (DNA)" suffix again drives the DNA type and the name "100bp ladder" when the
		// dialog edits this standard.
		m.title= "100bp ladder (DNA)";
		ArrayList<MarkerConnectedComponent> mylist = new ArrayList<MarkerConnectedComponent>();
		MarkerConnectedComponent mc= new MarkerConnectedComponent();
		// Every band of this ladder shares the color triple 240, 240, 240, so the bands differ
		// only by box and value.
		mc.bottom= 59 ;
		mc.left=  4 ;
		mc.right=  44 ;
		mc.top=  52;
		mc.value=1000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 78 ;
		mc.left=  4 ;
		mc.right=  44 ;
		mc.top=  72;
		mc.value=900;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 92 ;
		mc.left=  5 ;
		mc.right=  42 ;
		mc.top=  86;
		mc.value=800;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 109 ;
		mc.left=  5 ;
		mc.right=  42 ;
		mc.top=  103;
		mc.value=700;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 127 ;
		mc.left=  4 ;
		mc.right=  42 ;
		mc.top=  121;
		mc.value=600;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 146 ;
		mc.left=  4 ;
		mc.right=  42 ;
		mc.top=  140;
		mc.value=500;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 167 ;
		mc.left=  4 ;
		mc.right=  42 ;
		mc.top=  162;
		mc.value=400;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 190 ;
		mc.left=  4 ;
		mc.right=  42 ;
		mc.top=  185;
		mc.value=300;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 222 ;
		mc.left=  4 ;
		mc.right=  39 ;
		mc.top=  217;
		mc.value=200;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 250 ;
		mc.left=  7 ;
		mc.right=  41 ;
		mc.top=  246;
		mc.value=100;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		
		// The list is complete before assignment; nothing else in this class holds a reference to
		// it.
		m.markerslist = mylist;

		return m;
	}
	
	/**
	 * Returns a DNA standard of 12 bands, values 10000 down to 250, with tops 56 to 198 rising in
	 * the same order as the values fall.
	 */
	public MarkerStandard create1kbMarker() {
		MarkerStandard m = new MarkerStandard();
		m.title= "1kb ladder (DNA)";
		ArrayList<MarkerConnectedComponent> mylist = new ArrayList<MarkerConnectedComponent>();
		MarkerConnectedComponent mc= new MarkerConnectedComponent();
		// The smallest box here is 58 - 56 = 2 tall and 29 - 4 = 25 wide, much thinner than the
		// other standards' bands.
		mc.bottom= 58 ;
		mc.left=  4 ;
		mc.right=  29 ;
		mc.top=  56;
		// Values repeat those of the 2 Log standard down to 1000 but skip 1200 and 900, then
		// continue with 750, 500 and 250, so the two lists cannot be swapped for each other.
		mc.value=10000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 64 ;
		mc.left=  4 ;
		mc.right=  30 ;
		mc.top=  60;
		mc.value=8000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 73 ;
		mc.left=  4 ;
		mc.right=  30 ;
		mc.top=  69;
		mc.value=6000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		// Touches the previous band: that one ends at 73, where this one starts.
		mc.bottom= 77 ;
		mc.left=  4 ;
		mc.right=  31 ;
		mc.top=  73;
		mc.value=5000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 85 ;
		mc.left=  5 ;
		mc.right=  31 ;
		mc.top=  81;
		mc.value=4000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 96 ;
		mc.left=  5 ;
		mc.right=  32 ;
		mc.top=  92;
		mc.value=3000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 115 ;
		mc.left=  5 ;
		mc.right=  32 ;
		mc.top=  111;
		mc.value=2000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 132 ;
		mc.left=  5 ;
		mc.right=  33 ;
		mc.top=  126;
		mc.value=1500;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 152 ;
		mc.left=  5 ;
		mc.right=  33 ;
		mc.top=  146;
		mc.value=1000;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 166 ;
		mc.left=  5 ;
		mc.right=  32 ;
		mc.top=  158;
		// 750 is the only value in this method that is not a multiple of 250 times a whole power
		// of two, which breaks the spacing pattern of the values around it.
		mc.value=750;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 184 ;
		mc.left=  5 ;
		mc.right=  32 ;
		mc.top=  176;
		mc.value=500;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);
		mc= new MarkerConnectedComponent();
		mc.bottom= 206 ;
		mc.left=  6 ;
		mc.right=  33 ;
		mc.top=  198;
		mc.value=250;
		mc.color=new int[]{240,240,240};
		mylist.add(mc);

		// Assigned once, after all 12 bands are in place, matching the other factory methods.
		m.markerslist = mylist;

		return m;
	}
	

}
