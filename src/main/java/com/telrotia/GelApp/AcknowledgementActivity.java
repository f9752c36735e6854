package com.telrotia.GelApp;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class AcknowledgementActivity extends Activity {

		TextView tvNotices;
		TextView tvLicenses1;
		TextView tvLicenses2;
		TextView tvLicenses3;
		
		protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.acknowledgementactivity);
	        
	        tvNotices = (TextView) findViewById(R.id.tvNotices);
	        // Each notice ends with a blank line, so the entries appear as separate paragraphs.
	        tvNotices.setText("\n" 
					+ "AChartEngine - Copyright © 2009 - 2013 The 4ViewSoft Company"		     		 + "\n\n"
					+ "TouchImageView - Copyright © 2012 Alex Sample "             +  "\n\n"
					+ "Cropper - Copyright © 2013, Edmodo, Inc"             +  "\n\n"
					+ "OpenCV - Copyright © 2013, itseez"             +  "\n\n");
	        
	        tvLicenses1 = (TextView) findViewById(R.id.tvLicenses1);
	        AssetManager am = this.getAssets(); 
            // One stream variable is reused by all three reads, and each block opens and closes
            // its own stream.
            InputStream is;
            try 
            {
                is = am.open("touchimageviewlicense");
                // available() sizes the buffer and a single read fills it, so the whole asset
                // becomes one string.
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                // The bytes are decoded with the platform default charset.
                String text = new String(buffer);
                
                tvLicenses1.setText(text);
            } 
            catch (IOException e) 
            {
            	// The toast shows the exception's class and message, and the activity stays open.
            	Toast.makeText(AcknowledgementActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
            
            tvLicenses2 =  (TextView) findViewById(R.id.tvLicenses2);
            try 
            {
                is = am.open("cropperlicense");
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                String text = new String(buffer);
                
                tvLicenses2.setText(text);
            } 
            catch (IOException e) 
            {
            	Toast.makeText(AcknowledgementActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
            
            tvLicenses3 =  (TextView) findViewById(R.id.tvLicenses3);
            try 
            {
                is = am.open("opencvlicense");
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                String text = new String(buffer);
                
                tvLicenses3.setText(text);
            }
            catch (IOException e) 
            {
            	Toast.makeText(AcknowledgementActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
	        
	    }
}
