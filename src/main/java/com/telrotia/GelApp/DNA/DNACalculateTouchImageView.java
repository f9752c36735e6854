package com.telrotia.GelApp.DNA;

import android.content.Context;
import android.graphics.Bitmap;

import com.telrotia.GelApp.CalculateTouchImageView;
import com.telrotia.GelApp.Markers.ConnectedComponent;

import java.util.ArrayList;

/**
 * The DNA twin of CalculateTouchImageView. Drawing, values at a point, export and the static
 * settings are the protein view's; only the lists and the calculation inputs come from the DNA
 * screens.
 */
public class DNACalculateTouchImageView extends CalculateTouchImageView {

    public DNACalculateTouchImageView(Context context, Bitmap originalBitmap) {
        super(context, originalBitmap);
    }

    @Override
    protected ArrayList<ConnectedComponent> getComponentlist(){
        return DNACalculateFullscreenActivity.componentlist;
    }

    @Override
    protected ArrayList<ConnectedComponent> getMarkerlist(){
        return DNACalculateFullscreenActivity.markerlist;
    }

    @Override
    protected ArrayList getComponentvalues(){
        return DNACalculateFullscreenActivity.componentvalues;
    }

    @Override
    protected ArrayList getMarkervalues(){
        return DNACalculateFullscreenActivity.markervalues;
    }

    @Override
    protected double getEdw(){
        return DNACalculateActivity.edw;
    }

    @Override
    protected double getTopmarkercenter(){
        return DNACalculateActivity.topmarkercenter;
    }
}
