/*
 * Drives the sign-in page: the constructor looks up the widgets, preloads user ID, password and
 * checkbox from app.mySettings, and attaches the click handlers. A login goes through doLogin,
 * which stores the fields and checks them before passing them to app.doLogin; the outcome comes
 * back through onLoginSuccess or onLoginFailed. setState keeps the state field and the view
 * flipper in step, sliding forward on SignedIn and back otherwise. The info and spdial lists back
 * the two list adapters, so each change to them is followed by notifyDataSetChanged.
 */
package com.telmerix.hello;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class LoginScreen {
	
	/**
	 * Backing lists for the two adapters set up in the constructor; they are cleared and refilled
	 * in place, so the adapters keep pointing at the same lists.
	 */
	private final ArrayList<ContactItem> info = new ArrayList<ContactItem>();
	private final ArrayList<ContactItem> spdial = new ArrayList<ContactItem>();

    public LoginState state = LoginState.SignedOut;
	/**
	 * Cleared by the logout button before its busy-call check, so it stays false even when that
	 * logout is refused.
	 */
	public boolean wantLogin = true;
    
	private hello app;
	private View view;
	private ViewFlipper flipper;
	private ListView infoListView;
	private ListView spdialListView;
	public EditText edUserid;
	public EditText edPassword;
	public CheckBox cbSavePassword;
	private Button buSignUp;
	private Button buAbout;
	private Button buAbout2;
	private Button buLogin;
	private Button buLogout;
	
	public LoginScreen(hello aApp, View aView)
	{
		view = aView;
		app = aApp;
    	
        flipper = (ViewFlipper) app.findViewById(R.id.loginViewFlipper);
    	
        infoListView = (ListView) app.findViewById(R.id.infoListView); 
        infoListView.setAdapter(new ContactItemAdapter(app, R.layout.contact_item1, info));
        
        spdialListView = (ListView) app.findViewById(R.id.spdialListView); 
        spdialListView.setAdapter(new ContactItemAdapter(app, R.layout.contact_item2, spdial));
        
        spdialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                ContactItem item = (ContactItem) parent.getItemAtPosition(pos);
                // The slot number is the list position plus one, matching the "N. " label reload
                // gives each row, so position 0 dials "1"; the row's name is passed along with it.
                app.ps.makeCall(String.format("%d", pos+1), item.name);
            } 
        });
            	
		edUserid = (EditText)aApp.findViewById(R.id.loginUserEdit);
		edPassword = (EditText)aApp.findViewById(R.id.loginPasswordEdit);
		cbSavePassword = (CheckBox)aApp.findViewById(R.id.loginSavePasswordCheckBox);
		// Fields are filled from app.mySettings, which must already be built and loaded before
		// this constructor runs.
		edUserid.setText(app.mySettings.userid);
		edPassword.setText(app.mySettings.password);
		cbSavePassword.setChecked(app.mySettings.save_password);
		
		buSignUp = (Button)aApp.findViewById(R.id.signup);
		buSignUp.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) {
	    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/net/m.php"));
	    		app.startActivity(intent);
	    	}
	    });
		
		buAbout = (Button)aApp.findViewById(R.id.aboutButton);
		buAbout.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) {
	    		hideKeyboard();
	    		app.showAlertMsg("About OBiON", app.getSoftwareVersion(), "OK", null, null, null, null, null);
	    	}
	    });
		
		buAbout2 = (Button)aApp.findViewById(R.id.about2Button);
		buAbout2.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) {
	    		hideKeyboard();
	    		app.showAlertMsg("About OBiON", app.getSoftwareVersion(), "OK", null, null, null, null, null);
	    	}
	    });

		buLogin = (Button)aApp.findViewById(R.id.loginButton);
		buLogin.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) {	    		
	    		hideKeyboard();

	    		// With the network down no login is tried; only the network-down dialog is shown.
	    		if (app.networkUp)
	    		    doLogin();
	    		else
	    			app.showNetworkDownDialog();
	    	}
	    });
		
		buLogout = (Button)aApp.findViewById(R.id.logoutButton);
		buLogout.setOnClickListener(new View.OnClickListener()
		{
	    	public void onClick(View v) 
	    	{
	    		hideKeyboard();
	    		
	    		wantLogin = false;
	    		
	    		// Logout is refused while the call state is anything but Idle, and the screen and
	    		// lists are left as they are.
	    		if (app.ps.call_state != CallState.Idle) {
	    			app.showAlertMsg("Logout Error", "Please end the current call\nbefore Logout", "OK", null, null, null, null, null);
	    			return;
	    		}
	    		
	        	// setState flips the view back and stops the wakeup alarm only if the state was
	        	// not already SignedOut.
	        	setState(LoginState.SignedOut);
	    		
	    		//remove all the old data
	    		info.clear();
	    		// Clearing the lists does not refresh the views by itself; the adapters must be
	    		// notified, or the list views keep showing the old rows.
	    		spdial.clear();
	            ((ArrayAdapter)spdialListView.getAdapter()).notifyDataSetChanged();
	            ((ArrayAdapter)infoListView.getAdapter()).notifyDataSetChanged();
	            view.invalidate();

	            
	            // Only after the UI is reset is the logout command sent, service_down set and the
	            // call-state display redrawn.
	            app.sendCommand("Process Logout");
	            app.service_down = true;
	    		app.ps.draw_call_state();
	    	}
	    });
	}
	
	/**
	 * Hides the soft keyboard for both edit fields, since either one may hold focus.
	 */
	private void hideKeyboard() {
		app.hideKeyboard(edUserid.getWindowToken());
		app.hideKeyboard(edPassword.getWindowToken());
	}

	public void doLogin() {

		String user = edUserid.getText().toString();
		String pwd = edPassword.getText().toString();
		
		// Settings are written and saved before the checks below, so even an empty user ID or
		// password is stored.
		app.mySettings.userid = user;
		app.mySettings.password = pwd;
		app.mySettings.save_password = cbSavePassword.isChecked();
		app.mySettings.save();
		
		// User ID is checked first; if both are empty only the user ID error is shown.
		if (user.length() == 0) {
			app.showAlertMsg("Login Error", "User ID MUST NOT Be Empty", "OK", null, null, null, null, null);
			return;
		} else if (pwd.length() == 0) {
			app.showAlertMsg("Login Error", "Password MUST NOT Be Empty", "OK", null, null, null, null, null);
			return;
		}
		
		app.doLogin(user, pwd);
	}

	public void reload() {
        // Rebuilds both lists from the app fields: four info rows in a fixed order, then 99 speed
        // dial rows.
        info.clear();
        spdial.clear();
        
        info.add(0, new ContactItem("My OBiTALK No.", app.myObiNumber));
        info.add(1, new ContactItem("User ID", app.myUserid));
        info.add(2, new ContactItem("Display Name", app.myDisplayName));
        info.add(3, new ContactItem("Voice Gateway", app.myVoiceGateway));

        ((ArrayAdapter)infoListView.getAdapter()).notifyDataSetChanged();

        // 99 speed dial slots
        for (int i = 1; i <= 99; i ++) {
        	// app.mySpeedDialName and app.mySpeedDial need at least 99 entries; slot 1 reads index
        	// 0 and gets the label "1. " plus its name.
        	spdial.add(i-1, new ContactItem(i + ". " + app.mySpeedDialName[i-1], app.mySpeedDial[i-1]));
        }
        
        ((ArrayAdapter)spdialListView.getAdapter()).notifyDataSetChanged();
	}

    public void setState(LoginState aState) {
    	// Setting the current state again does nothing, so showNext or showPrevious runs once per
    	// real change and the flipper never steps twice the same way.
    	if (state != aState) {
            state = aState;
            if (state == LoginState.SignedIn) {
            	app.startWakeupAlarm();
            	flipper.setInAnimation(app.anRightIn);
            	flipper.setOutAnimation(app.anRightOut);
        		flipper.showNext();
            } else {
            	app.stopWakeupAlarm();
            	flipper.setInAnimation(app.anLeftIn);
            	flipper.setOutAnimation(app.anLeftOut);
        		flipper.showPrevious();
            }
    	}
    }
    
    public LoginState getState()
    {
    	return state;
    }

	public void onLoginFailed() {
        // Returns the app to the login screen before showing the error.
        app.setCurrentScreen(AppScreen.Login);
		app.showAlertMsg("Login Error", "Please check your User ID\nand Password", "OK", null, null, null, null, null);
	}

	/**
	 * Lists are reloaded before the state change, so the signed-in page already holds fresh data
	 * when it slides in.
	 */
	public void onLoginSuccess() {
        reload();
        setState(LoginState.SignedIn);
	}
}
