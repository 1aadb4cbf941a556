/*
 * A dialog that collects one line of free text from the user. When OK is pressed, it passes the
 * text to the ReadyListener the caller supplied and then closes. Cancel only closes the dialog,
 * and the listener is not called.
 */
package com.syviza.moviefree;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TextDialog extends Dialog {
	private String name;
	private ReadyListener readyListener;
	EditText txtReason;
	
	public TextDialog(Context context, String name, ReadyListener readyListener) {
		super(context);
		this.name = name;
		this.readyListener = readyListener;
	}
	
	/**
	 * The caller implements this to receive the typed text once OK is pressed.
	 */
	public interface ReadyListener {
		public void ready(String data);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_dialog);
		setTitle("Report Bad Movie Data");

		Button ok=(Button)findViewById(R.id.ok);
		Button cancel=(Button)findViewById(R.id.cancel);
		ok.setOnClickListener(new OKListener());
		// Stored in a field so that OKListener can read the text when it is clicked.
		txtReason = (EditText) findViewById(R.id.reason);
		cancel.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View view)

			{
				try { 
					// A failure while dismissing is ignored, so Cancel never raises an error.
					dismiss();
				} 
				catch (Exception e) {
				}
			}
		});			
	}
	
	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			try { 
				// Appending "" turns the Editable into a String. The dialog is dismissed only
				// after the listener returns normally; if the listener throws, the dialog stays
				// open and the error is logged with `name`.
				readyListener.ready(txtReason.getText() + ""); 
				dismiss();
			} 
			catch (Exception e) {
				Log.e("TextDialog", "error=" + name + " " + e.getMessage());	
			}
		}
	}

	}
