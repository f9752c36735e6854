/*
 * Reads detected marker bands, sample bands and the marker sizes from the launching intent.
 * onCreate converts each band's vertical centre into a distance measured from the top marker plus
 * an offset, edw, that it derives from the first two markers, and takes log10 of each marker size.
 * It then passes these arrays to ScatterGraph and outlines every band on the shared colour image.
 * The public static fields are written here so other screens can read them. drawRectangles must
 * run after ivImage, bmap and drawmat are set.
 */
package com.telrotia.GelApp.DNA;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.InternalStorage;
import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.R;
import com.telrotia.GelApp.RotationActivity;
import com.telrotia.GelApp.ScatterGraph;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class DNACalculateActivity extends Activity{
	double[] distance;
	double[] gelvalues;
	double[] welldistances;
	double[] wellcomponentdistances;
	double[] componentdistance;
	ArrayList<ConnectedComponent> componentlist=new ArrayList<ConnectedComponent>();
	ArrayList<ConnectedComponent> markerlist=new ArrayList<ConnectedComponent>();
	/**
	 * Marker sizes as Integer objects, indexed in the same order as markerlist; it must hold at
	 * least as many entries as markerlist.
	 */
	public static ArrayList markervalues=new ArrayList();
	/**
	 * Both are set in onCreate: edw from the first two markers, and topmarkercenter as the centre
	 * row of the first marker.
	 */
	public static double topmarkercenter, edw;
	/**
	 * Replaced with a new empty list on every onCreate and passed unchanged to the fullscreen
	 * screen.
	 */
	public static ArrayList componentvalues;
	
	ImageView ivImage;
	Bitmap bmap;
	Mat drawmat;
	public Menu menu;
	Bitmap colorBmp;
	
	ImageView ivGraph;
	Bitmap graphbmp;
	ScatterGraph scatter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dnacalculateactivity);
		
				
		componentvalues = new ArrayList();
		componentlist=(ArrayList) getIntent().getSerializableExtra("componentlist");
		markerlist=(ArrayList) getIntent().getSerializableExtra("markerlist");
		markervalues = (ArrayList) getIntent().getSerializableExtra("markervalues");
	
		distance=new double[markerlist.size()];
		gelvalues=new double[markerlist.size()];
		componentdistance=new double[componentlist.size()];
    	welldistances=new double[markerlist.size()];
    	wellcomponentdistances= new double[componentlist.size()];
	
	// Setting distances for EDW(DNA markers) and Well to Component(From component) are same
    	int marker1value=((Integer) markervalues.get(1));
    	int marker0value=((Integer) markervalues.get(0));
    	// The centre is computed with int division before it is widened, so top 10 and bottom 15
    	// give 12, not 12.5.
    	double marker1center=(markerlist.get(1).bottom+markerlist.get(1).top)/2;
    	double marker0center=(markerlist.get(0).bottom+markerlist.get(0).top)/2;
    	double markercentersdist=marker1center-marker0center;
    	edw= (((markercentersdist)*(Math.log10(marker1value)))
					   /(Math.log10(marker0value)-Math.log10(marker1value)));
    	
	
	// The first marker is placed at edw, and each later marker adds its centre's shift from the
	// previous marker. The sum therefore comes to edw plus that marker's offset from marker 0.
	// With edw 448.3 and centres 100, 150 and 190, the values are 448.3, 498.3 and 538.3.
	for(int i=0; i<markerlist.size(); i++)
        {
            if(i==0)
                welldistances[i]=edw;
            else
            {
                int top=markerlist.get(i).top;
                int bottom=markerlist.get(i).bottom;
                int newtop=(top+bottom)/2;
                bottom=markerlist.get(i-1).bottom;
                top=markerlist.get(i-1).top;
                int oldtop=(top+bottom)/2;
                int distanceplus=newtop-oldtop;
                welldistances[i]=(welldistances[i-1]+distanceplus);
            }
        }
        // Each component is placed on the same scale as the markers: its centre's offset from the
        // first marker's centre is added to edw, so a band centred at 170 maps to 448.3+70.
        for(int i=0; i<componentlist.size(); i++)
        {
            int bottom=componentlist.get(i).bottom;
            int top=componentlist.get(i).top;
            int newtop=(top+bottom)/2;
            bottom=markerlist.get(0).bottom;
            top=markerlist.get(0).top;
            int oldtop=(top+bottom)/2;
            int distanceplus=newtop-oldtop;
            wellcomponentdistances[i]=(edw+distanceplus);
        }
        topmarkercenter=(markerlist.get(0).bottom+markerlist.get(0).top)/2;

         // Each y value is the base-10 log of a marker size, so 1000 becomes 3.0. A size of zero
         // would give negative infinity.
         for(int i=0; i<markerlist.size(); i++)
         {
          double markervalue=(Integer) markervalues.get(i);
          gelvalues[i]=Math.log10(markervalue);
         }

        ivImage=(ImageView) findViewById(R.id.ivImage);
        
		Display display = getWindowManager().getDefaultDisplay();
		int width; 
		int height; 
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y; 
		// int shortside to be used to resize images
		int shortside = (width<height) ? width : height;
		// The image view is sized to 80% of the shorter screen side, and its height keeps the
		// original bitmap's aspect ratio. On a 1080x1920 screen this gives 864, and a 2000x1500
		// bitmap gets height 1500*864/2000 = 648. Multiplying before dividing keeps the integer
		// result from collapsing to zero.
		int resize = (int) (shortside*0.8);
		ivImage.getLayoutParams().height = RotationActivity.originalBmp.getHeight()*resize/RotationActivity.originalBmp.getWidth();
		ivImage.getLayoutParams().width = resize;
		
		scatter = new ScatterGraph();
		// Marker distances become the x values and log sizes the y values, and the component
		// distances are passed alongside under the "DNA" label.
		scatter.getGraphicalView(this, welldistances, gelvalues, wellcomponentdistances, "DNA");
		
        ImageButton btGraph=(ImageButton) findViewById(R.id.btGraph);
 		btGraph.setOnClickListener(new View.OnClickListener() {
         	public void onClick(View v) {
         		
				// Reuses the arrays already computed in onCreate, so the graph screen shows the
				// same data as the embedded graph.
				Intent intent = scatter.getIntent(DNACalculateActivity.this, welldistances, gelvalues, wellcomponentdistances);
				startActivity(intent);

         	}
         });
        
        //Using color image for display
        colorBmp = RotationActivity.colorBmp;
        componentlist=(ArrayList) getIntent().getSerializableExtra("componentlist");
    	markerlist=(ArrayList) getIntent().getSerializableExtra("markerlist");
		bmap = colorBmp;
		// The matrix is sized to the colour bitmap; drawRectangles fills it from that bitmap
		// before drawing on it.
		drawmat=new Mat(bmap.getHeight(),bmap.getWidth(),CvType.CV_8UC1);
		drawRectangles();
	}

	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        this.menu = menu;
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.exitmenu, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	            switch (item.getItemId()) {
	        case R.id.btExit:
	        	// FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity and finishes the
	        	// screens stacked above it.
	        	Intent i = new Intent(this, HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
	            break;
	        }

	        return super.onOptionsItemSelected(item);
	    }

	private void drawRectangles()
		   {
		    try 
		    {   	   
		    Utils.bitmapToMat(bmap, drawmat);

            // Utils.bitmapToMat yields RGBA channel order, so components are outlined in red and
            // markers in yellow, each with a 2-pixel line. The boxes use the bands' own left, top,
            // right and bottom coordinates, which must be in this bitmap's pixel space.
            for(int i=0; i< componentlist.size(); i++)
            {
                Imgproc.rectangle(drawmat, new org.opencv.core.Point(componentlist.get(i).left,componentlist.get(i).top),
                        new org.opencv.core.Point(componentlist.get(i).right,componentlist.get(i).bottom),
                        new Scalar(255, 0, 0),2);
            }

            for(int i=0; i< markerlist.size(); i++)
            {
                Imgproc.rectangle(drawmat, new org.opencv.core.Point(markerlist.get(i).left,markerlist.get(i).top),
                 new org.opencv.core.Point(markerlist.get(i).right,markerlist.get(i).bottom),
                 new Scalar(255, 255, 0),2);
            }

		    // The output bitmap matches the matrix size so matToBitmap can convert the drawn
		    // pixels back for display.
		    Bitmap resultBitmap = Bitmap.createBitmap(drawmat.cols(),drawmat.rows(),Bitmap.Config.RGB_565);
		    Utils.matToBitmap(drawmat,resultBitmap);
		    ivImage.setImageBitmap(resultBitmap);
		    
		    ivImage.setOnClickListener(new View.OnClickListener(){ @Override
		    	public void onClick(View v) {
		    		Intent intent = new Intent(getApplicationContext(), DNACalculateFullscreenActivity.class);
					try {
						// The colour image is written to internal storage under "colorBmp" instead
						// of being put in the intent; the lists and values travel as extras.
						InternalStorage.writeBitmap(DNACalculateActivity.this, "colorBmp", colorBmp);
						intent.putExtra("componentvalues", componentvalues);
						intent.putExtra("componentlist", componentlist);
						intent.putExtra("markerlist", markerlist);
						intent.putExtra("markervalues", markervalues);
						startActivity(intent);
					} catch (IOException e) {
						// A failed write shows a non-cancelable dialog whose only button returns
						// to HomeActivity.
						AlertDialog.Builder builder= new AlertDialog.Builder(DNACalculateActivity.this);
		        		builder.setTitle("Error:");
		        		builder.setMessage("We apologize for the inconvenience caused"+
		        		"\n\n"+e.toString())
		        		.setCancelable(false)
		        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        		    public void onClick(DialogInterface dialog, int id) {
		        		    Intent intent = new Intent(DNACalculateActivity.this, HomeActivity.class);
		        		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        			startActivity(intent);
		        		    }
		        		});
		        		AlertDialog alert= builder.create();
		        		alert.show();
					}
		    	}
		    });
		    
				
		    } 
		    catch (Throwable e) 
		    {  
		    	// Any Throwable from conversion or drawing is caught here, so the user gets the
		    	// same return-home dialog instead of a crash.
		    	AlertDialog.Builder builder= new AlertDialog.Builder(DNACalculateActivity.this);
        		builder.setTitle("Error:");
        		builder.setMessage("We apologize for the inconvenience caused"+
        		"\n\n"+e.toString())
        		.setCancelable(false)
        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int id) {
        		    Intent intent = new Intent(DNACalculateActivity.this, HomeActivity.class);
        		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(intent);
        		    }
        		});
        		AlertDialog alert= builder.create();
        		alert.show();  
		    }
		   }
}
