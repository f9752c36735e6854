package com.telrotia.GelApp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks the user to confirm deleting a stored marker or setting. tag names the dialog that opened
 * this one ("MarkerDialog" or "SettingsDialog"), and Yes hands the title to that dialog's static
 * deleteFile.
 */
public class DeleteDialog extends Dialog{
	Button btYes,btNo;
	TextView tvDelete;
	public Context deletecontext;
	String tag, title;
	
	public DeleteDialog(Context context, String tag, String title) {
		super(context);
		deletecontext = context;
		this.tag = tag;
		this.title = title;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deletedialog);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		Display display = ((WindowManager) deletecontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		lp.gravity = Gravity.CENTER_VERTICAL;
		// The dialog spans the full display width, like the list dialog behind it.
		lp.width = display.getWidth();
		
		tvDelete = (TextView)findViewById(R.id.tvDelete);
		tvDelete.setText("Are you sure you want to delete \"" + title + "\"?");
		
		btYes = (Button)findViewById(R.id.btYes);
		btYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// deleteFile also closes the list dialog that opened this one.
				if(tag.equals("MarkerDialog"))
				{
					MarkerSelectionDialog.deleteFile(title);
				}
				else if(tag.equals("SettingsDialog"))
				{
					SettingsDialog.deleteFile(title);
				}
				dismiss();
			}
		});
		
		btNo = (Button)findViewById(R.id.btNo);
		btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
}
