/*
 * A dialog that edits one entry of the full-screen screen's static markervalues list at the index
 * it was given. It opens prefilled with the current value, and Confirm writes the parsed integer
 * back in place.
 */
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
import android.widget.EditText;
import android.widget.Toast;

public class CompareEditDialog extends Dialog{
	int index, value;
	public Context Markercontext;
	EditText etValue;
	
	public CompareEditDialog(Context context, int index) {
		super(context);
		this.index = index;
		this.Markercontext = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.markervaluedialog);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		Display display = ((WindowManager) Markercontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		lp.gravity = Gravity.CENTER_VERTICAL;
		// Stretches the dialog to the full display width and centers it vertically.
		lp.width = display.getWidth();
		
		// The index must be within the list's range, or opening the dialog throws.
		int currentvalue = CompareFullScreenActivity.markervalues.get(index);
		
		etValue = (EditText)findViewById(R.id.etValue);
		etValue.setText(currentvalue+"");
		
		Button btConfirm = (Button)findViewById(R.id.btConfirm);
		btConfirm.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
        // On success the entry is replaced in place, and Cancel leaves the list unchanged. An empty
        // or too large value keeps the dialog open.
        try {
        // Text that is not a whole number also throws NumberFormatException and keeps the dialog
        // open, while a leading minus sign parses.
        int entervalue = Integer.parseInt(etValue.getText().toString());	
        CompareFullScreenActivity.markervalues.set(index,entervalue);
        
                dismiss();
        } catch (NumberFormatException e) {
                Toast.makeText(Markercontext, "Enter a value", Toast.LENGTH_LONG).show();
        }
        }

        });
        
        Button btCancel = (Button)findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
    	});
        
	}
	
}
