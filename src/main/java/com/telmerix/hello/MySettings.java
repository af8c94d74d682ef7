/*
 * Keeps login and audio preferences in fields and persists them to the SharedPreferences file
 * named at construction, loading on construction and writing on save. The static codec table maps
 * dialog indexes to codec names and back. save first copies user ID, password and checkbox from
 * app.lis's widgets, so those must exist when it is called.
 */
package com.telmerix.hello;

import android.content.SharedPreferences;

public class MySettings {
	
	public String userid = "";
	public String password = "";
	public boolean save_password = false;

	public String codec = "g711u";
	public boolean silence_supp = false;
	public boolean aec = true;
	public int aec_delay = 1000; // unit ms
	
	/**
	 * Order matches the codec dialog items, from 16 kbps up to 64 kbps.
	 */
	public static String[] codec_name = {"g726r16", "g726r24", "g726r32", "g711u"};

	public static String codec_index_to_name(int index) {
		// Out-of-range indexes are clamped: -1 gives "g726r16" and 7 gives "g711u".
		if (index < 0)
			index = 0;
		else if (index > (codec_name.length -1))
			index = codec_name.length -1;

		return codec_name[index];
	}

	public static int codec_name_to_index(String name) {
		// Matches case-insensitively; an unknown name yields 0, and name must not be null.
		int ret = 0;
		
		for (int i = 0; i < codec_name.length; i ++) {
			if (name.equalsIgnoreCase(codec_name[i])) {
				ret = i; 
				break;
			}
		}
		
		return ret;
	}
	
	public String pref_name;
	public hello app;
	
	public MySettings(String name, hello aApp) {
		pref_name = name;
		app = aApp;

		load();
	}

	public void load() {
		SharedPreferences p = app.getSharedPreferences(pref_name, 0);
 
		if (p != null) {
			userid = p.getString("UserId", userid);
			password = p.getString("Password",  password);
			save_password = p.getBoolean("SavePassword", save_password);
			silence_supp = p.getBoolean("SilenceSupp", silence_supp);
			aec = p.getBoolean("AEC", aec);
			codec = p.getString("Codec", codec);
			// AECDelay is stored as a long and narrowed to int here.
			aec_delay = (int)p.getLong("AECDelay", aec_delay);
		}
	}


	public void save() {
		SharedPreferences p = app.getSharedPreferences(pref_name, 0);
		SharedPreferences.Editor e = p.edit();
		
		userid = app.lis.edUserid.getText().toString();
		save_password = app.lis.cbSavePassword.isChecked();
		password = app.lis.edPassword.getText().toString();

		e.putString("UserId", userid);
		// With save_password off an empty password is stored, while the field keeps the typed one
		// in memory.
		e.putString("Password",  save_password ? password : "");
		e.putBoolean("SavePassword", save_password);
		e.putString("Codec", codec);
		e.putBoolean("SilenceSupp", silence_supp);
		e.putBoolean("AEC", aec);
		e.putLong("AECDelay", aec_delay);
		e.commit();
	}

	public void setUserId(String usr) {
		userid = usr;
	}

	public void setPassword(String pwd) {
		password = pwd;
	}

	public void setSavePassword(boolean save) {
		save_password = save;
	}
	
}
