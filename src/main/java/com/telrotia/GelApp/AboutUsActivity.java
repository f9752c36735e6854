/*
 * Shows a cancelable about dialog. Two text views render HTML anchors that open in a browser when
 * tapped. Two other views open fixed web pages through view intents. Of the two buttons, one
 * closes the dialog and the other opens the acknowledgement screen and then closes it. The context
 * given to the constructor is kept because each click handler that opens a page or screen starts
 * it from that context.
 */
package com.telrotia.GelApp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutUsActivity extends Dialog {
/**
 * Stored by the constructor and used by the link and acknowledgement listeners to start
 * activities.
 */
Context dialogContext;
	
	
	Button btOk;
	Button btAcknowledgement;
	
	TextView tvDnaAppCite;
	TextView tvDNA2AppCite;
	TextView tvInstructions;
	TextView tvGelAppCite;
	
	ImageView ivDNAApp;
	ImageView ivDNA2App;
	
	public AboutUsActivity(Context context) {
		super(context);
		dialogContext = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aboutusactivity);
		this.setTitle("GelApp 1.2");
		this.setCancelable(true);
		
		tvInstructions = (TextView) findViewById(R.id.tvInstructions);
		// Html.fromHtml turns the anchor into a clickable span; on its own the span only renders
		// as link-styled text.
		tvInstructions.setText(Html.fromHtml("Click <a href='http://tinyurl.com/GelApp'> here</a> to read the instruction manual."));
		// Without LinkMovementMethod the TextView ignores taps on the span, so the link would
		// never open.
		tvInstructions.setMovementMethod(LinkMovementMethod.getInstance());
		
		tvGelAppCite = (TextView) findViewById(R.id.tvGelAppCite);
		tvGelAppCite.setText(Html.fromHtml("Please cite: <a href='http://www.nature.com/app_notes/nmeth/2015/151404/pdf/an9643.pdf'> Doe, J.*, Roe, R.*, Poe, P., Moe, M. (2015). GelApp: Mobile gel electrophoresis analyzer. Nature Methods Application Notes. doi:10.1038/an9643</a>."));
		tvGelAppCite.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView tvMoreApps=(TextView) findViewById(R.id.APDLap);
		tvMoreApps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    // The browsable category limits the intent to components that accept web-style
			    // links.
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example Developer"));
			    dialogContext.startActivity(intent);

			}
		});
		
		ImageView scpa=(ImageView) findViewById(R.id.imgBtnScpa);
		scpa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				
				Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    intent.setData(Uri.parse("http://www.springer.com/engineering/signals/journal/41070"));
			    dialogContext.startActivity(intent);
			}
		});
	
		
		btOk = (Button) findViewById(R.id.btOk);
		btOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutUsActivity.this.dismiss();
			}
		});
		
		// Unlike the other views, this one starts an activity of the app itself by class.
		btAcknowledgement = (Button) findViewById(R.id.btAcknowledgement);
		btAcknowledgement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(dialogContext, AcknowledgementActivity.class);
				dialogContext.startActivity(intent);
				
				// Dismissed right after the start call, so the dialog is no longer showing when
				// the user comes back from the acknowledgement screen.
				AboutUsActivity.this.dismiss();
			}
		});
		
	
	}
	
}
