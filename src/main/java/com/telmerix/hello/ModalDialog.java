/*
 * Shows one single-choice or confirm dialog, picked by the integer "type" extra, and returns the
 * answer as the activity result code before finishing. Types 0 to 2 offer codec, silence
 * suppression and echo canceller choices, preselected from the intent extras; type 3 asks to start
 * an audio test. Picking an item returns its index.
 */
package com.telmerix.hello;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

public class ModalDialog extends Activity {
	
    private ModalDialog m;
    private AlertDialog ad;
    private int cur_item;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final int type = getIntent().getIntExtra("type", 0);
		m = this;
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (type == 0) {
			final CharSequence[] items =
				{"Acceptable (16kbps)", "Good (24kbps)", "Great (32kbps)", "Best (64kbps)"};
				
			String codec_name = getIntent().getStringExtra("codec");
			
			// Item order matches MySettings.codec_name, so item 0 is "g726r16" and item 3 is
			// "g711u"; an unknown name preselects item 0.
			cur_item = MySettings.codec_name_to_index(codec_name);
			
			builder.setTitle("Audio Codec");
			builder.setSingleChoiceItems(items, cur_item, new DialogInterface.OnClickListener() {
			    
			public void onClick(DialogInterface dialog, int item) {
					Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
				    m.setResult(item);
				    m.finish();
				}
			});
		} else if (type == 1) {
			final CharSequence[] items =
				{"Off", "On"};
				
			// The boolean extra maps to the Off/On items, false to 0 and true to 1, and the picked
			// index comes back as the result code.
			cur_item = getIntent().getBooleanExtra("supp", false) ? 1 : 0;
			
			builder.setTitle("Silence Suppression");
			builder.setSingleChoiceItems(items, cur_item, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
			        m.setResult(item);
			        m.finish();
			    }
			});
		} else if (type == 2) {
			final CharSequence[] items =
				{"Off", "On"};
				
			cur_item = getIntent().getBooleanExtra("aec", false) ? 1 : 0;
			
			builder.setTitle("Echo Cancaller");
			builder.setSingleChoiceItems(items, cur_item, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
			        m.setResult(item);
			        m.finish();
			    }
			});
		} else if (type == 3) {

			// Dismissing the test dialog therefore returns 0, while Start returns 1.
			cur_item = 0;
			builder.setTitle("Audio Test");
			builder.setMessage("This test may take about 30s. During the test we will play some short tone to the speaker. Please keep the phone in a quiet environment.");
			builder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				    m.setResult(1);
				    m.finish();
			    }
			});
		}
		
		ad = builder.show();
		
		// A dialog closed without a pick returns cur_item, the selection it opened with; a type
		// matching no branch shows an empty dialog and returns the default 0.
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	m.setResult(cur_item);
                m.finish();
            }
        });
		
    }
	
	public void onWindowFocusChanged(boolean _hasFocus)
	{
	}
	
	@Override
    public void onDestroy()
    {
		super.onDestroy();
    }
}
