/*
 * Runs the contacts tab: a ViewFlipper with list, add, detail and edit sub-screens, chosen by the
 * ContactsSubScreen ordinal. The contacts ArrayList backs the ListView adapter; every change goes
 * through add_item or remove_item, which set app.contacts_dirty, and is followed by
 * notifyDataSetChanged. sel_item is the contact shown in the detail and edit views and the one
 * highlighted in the list. New and edited entries pass through tryCommitContactItem, which keeps
 * the list sorted by name ignoring case and asks the user about same-name clashes. Phonebook
 * import runs on its own thread, which sends each number via sendMainThreadMsg and sleeps until
 * resumeImporting interrupts it.
 */
package com.telmerix.hello;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class ContactsScreen
{
	/**
	 * Sub-screen now shown; last_screen keeps the one before it so show() can pick the slide
	 * direction.
	 */
	public  ContactsSubScreen 	sub_screen = ContactsSubScreen.Main;
	public  ContactsSubScreen 	last_screen = ContactsSubScreen.Main;
    private hello				app;
    private View 				view;
	public  ListView 			liContacts;
	private EditText 			edSearch;
	private ViewFlipper 		flipper;	
	private Button 				buAdd;
	private Button				buBack;
	private Button				buBack2;
	private Button				buBackToDetail;
	private Button 				buEditDetail;
	private TextView 			tvDetailName;
	private TextView 			tvDetailTel;
	private Button 				buDetailCall;
	private Button 				buDetailRemove;
	private EditText			edEditName;
	private EditText			edEditTel;
	private Button				buEditSave;
	private EditText			edAddName;
	private EditText			edAddTel;
	private Button				buAddSave;
	/**
	 * Same list the adapter wraps; insert positions from tryCommitContactItem keep it in name
	 * order.
	 */
	public  ArrayList<ContactItem>	contacts;
	/**
	 * Contact shown in the detail and edit views; null while adding a new contact.
	 */
	private ContactItem 		sel_item = null;
	/**
	 * Non-null while an import thread exists; it blocks a second import and is the target of
	 * resumeImporting.
	 */
	private Thread 				importing = null;
	private AlertDialog 		importingAlertBox = null;

	public ContactsScreen(hello aApp, View aView)
    {   
    	view = aView;
    	app = aApp;		

		liContacts = (ListView) app.findViewById(R.id.contactList);
		edSearch = (EditText) app.findViewById(R.id.contactSearchEdit);
		flipper = (ViewFlipper) app.findViewById(R.id.contactsViewFlipper);

		// Adds the text class and the no-suggestions flag to the input type already set.
		edSearch.setInputType(edSearch.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged (Editable s) {
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}
			// On each keystroke the highlight moves to the first contact whose name sorts at or
			// after the typed text, and the list scrolls to it.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			   	int	pos = ContactItem.findNearestItemPositionByName(liContacts, s.toString());
	            int p = ContactItem.findSelectedPosition(liContacts);            
	            int vp0 = liContacts.getFirstVisiblePosition();
	            int vp1 = liContacts.getLastVisiblePosition();
	            
	            // When the nearest match is already highlighted, nothing changes.
	            if (pos != p) {
	            	if (p >= 0) { 
	            		ContactItem ci = (ContactItem)liContacts.getItemAtPosition(p);
	            		ci.selected = false;
	            		// Only visible rows have child views, at index position minus the first
	            		// visible position; position 12 with first visible 10 is child 2.
	            		if (p >= vp0 && p <= vp1) {
	            			View v = liContacts.getChildAt(p - vp0);
	            			if (v != null) {
	            				v.setBackgroundDrawable(null);
	            			}
	            		}
	            	}
	            	
	            	// On an empty list pos is -1, getItemAtPosition returns null and no row is
	            	// highlighted.
	            	ContactItem ci = (ContactItem)liContacts.getItemAtPosition(pos);
	            	if (ci != null) {
	            		ci.selected = true;
	     	            // Scrolls so the match sits 44 pixels below the top of the list.
	     	            liContacts.setSelectionFromTop(pos, 44);
	     	            
	            		if (pos >= vp0 && pos <= vp1) {
	            			View v = liContacts.getChildAt(pos - vp0);
	            			if (v != null) {
	            				v.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.blue_color));
	            			}
	            		}
	            	}
	            }
			}
		});
		
		buAdd = (Button) app.findViewById(R.id.contactAddButton);
		buAdd.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Clearing the fields and sel_item makes the later save take the add path, with no
				// entry to replace.
				edAddName.setText("");
				edAddTel.setText("");
				sel_item = null;
				setSubScreen(ContactsSubScreen.AddContact);
			}
		});		

		buBack = (Button) app.findViewById(R.id.backToContactsButton);
		buBack.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				setSubScreen(ContactsSubScreen.Main);
			} 
		});		

		buBack2 = (Button) app.findViewById(R.id.backToContacts2Button);
		buBack2.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				setSubScreen(ContactsSubScreen.Main);
			} 
		});		

		buBackToDetail = (Button) app.findViewById(R.id.backToContactDetailButton);
		buBackToDetail.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				setSubScreen(ContactsSubScreen.ContactDetail);
			} 
		});		

		buEditDetail = (Button) app.findViewById(R.id.editContactButton);
		buEditDetail.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// With no selected contact the edit fields keep their earlier text.
				if (sel_item != null) {
					edEditName.setText(sel_item.name);
					edEditTel.setText(sel_item.number);
				}
				setSubScreen(ContactsSubScreen.ContactEdit);
			} 
		});		

		tvDetailName = (TextView) app.findViewById(R.id.contactDetailNameText);
		tvDetailTel = (TextView) app.findViewById(R.id.contactDetailNumberText);			

		buDetailCall = (Button) app.findViewById(R.id.contactDetailCallButton);
		buDetailCall.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				hideKeyboard();
				if (sel_item != null)
					app.ps.makeCall(sel_item.number, sel_item.name);
			}
		});

		buDetailRemove = (Button) app.findViewById(R.id.contactDetailRemoveButton);
		buDetailRemove.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				hideKeyboard();
				// ContactItem does not override equals, so removal matches this exact object.
				remove_item(sel_item);
				((ArrayAdapter<?>)liContacts.getAdapter()).notifyDataSetChanged();
				sel_item = null;
				setSubScreen(ContactsSubScreen.Main);
			}
		});

		edEditName = (EditText) app.findViewById(R.id.editContactNameEdit);
		edEditTel = (EditText) app.findViewById(R.id.editContactNumberEdit);

		buEditSave = (Button) app.findViewById(R.id.editContactSaveButton);
		buEditSave.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Passing sel_item as the edited entry keeps it out of the duplicate checks and
				// removes it once the new entry is in.
				tryCommitContactItem(
						new ContactItem(edEditName.getText().toString(), edEditTel.getText().toString()),
						sel_item);
			}
		});

		edAddName = (EditText) app.findViewById(R.id.addContactNameEdit);
		edAddTel = (EditText) app.findViewById(R.id.addContactNumberEdit);

		buAddSave = (Button) app.findViewById(R.id.addContactSaveButton);
		buAddSave.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				tryCommitContactItem(
						new ContactItem(edAddName.getText().toString(), edAddTel.getText().toString()),
						null);
			}
		});

		Button buImport = (Button)app.findViewById(R.id.importContactsButton);		
		buImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// importContacts returns an unstarted thread; the wait dialog is stored first so
				// the thread can dismiss it when it ends.
				if (importing == null) {
					importing = importContacts();
					importingAlertBox = app.showAlertMsg(
							"Importing Phonebook", "Please wait...",
							"", null,
							"", null,
							"", null);
					importing.start();
				}
			}
		});
		
		Button buRemoveAll = (Button)app.findViewById(R.id.removeAllButton);		
		buRemoveAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removing from the end keeps the indexes of the items still to be removed
				// unchanged.
				for (int i = liContacts.getCount() - 1; i >= 0; i--) {
					remove_item(i);
				}
		    	((ArrayAdapter<?>)liContacts.getAdapter()).notifyDataSetChanged();
		    	sel_item = null;
		    	setSubScreen(ContactsSubScreen.Main);
			}
		});
		
		contacts = new ArrayList<ContactItem>();
		// The adapter wraps the same contacts list, so list changes appear after
		// notifyDataSetChanged.
		liContacts.setAdapter(new ContactItemAdapter(app, R.layout.contact_item, contacts));
		liContacts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Also reached from a row's more button via ContactItemAdapter: clears the old
			// highlight, highlights the new row, fills the detail view and opens it.
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				int pos2 = ContactItem.findSelectedPosition((ListView)parent);
	            int vp0 = liContacts.getFirstVisiblePosition();
	            int vp1 = liContacts.getLastVisiblePosition();
	            
	            if (pos2 >= 0) {
	            	ContactItem ci = (ContactItem)parent.getItemAtPosition(pos2);
	            	ci.selected = false;
	            	if (pos2 >= vp0 && pos2 <= vp1) {
	            		// Child index is position minus the first visible position, as in the
	            		// search handler.
	            		parent.getChildAt(pos2 - vp0).setBackgroundDrawable(null);
	            	}
	            }
				
            	sel_item = (ContactItem)parent.getItemAtPosition(pos);
            	if (sel_item != null) {
            		sel_item.selected = true;
            		v.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.blue_color));
            		
            		tvDetailName.setText(sel_item.name);
            		tvDetailTel.setText(sel_item.number);
	    	        setSubScreen(ContactsSubScreen.ContactDetail);
            	}
	            
			} 
			public void onNothingSelected(AdapterView parent) {
				Log.d("HELLO", "Noting Selected?");
			}
		});
		// A plain tap on a row starts a call at once; the detail view opens only through
		// selection.
		liContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				ContactItem item = (ContactItem)parent.getItemAtPosition(pos);
				app.ps.makeCall(item.number,item.name);
			}
		});
    	
    }

	
	// Keeps digits, '#' and '*'; letters are mapped to their phone keypad digit
	private String cleanupPhoneNumber(String numb) {
		String dst = "";
		char[] src = numb.toLowerCase().toCharArray();
		int n = numb.length();
		
		for (int i = 0; i < n; i++) {
			char x = src[i];

			if ((x >= '0' && x <= '9') || x == '#' || x == '*') {
				dst = dst + x;
				continue;
			}
			// Holds the last letter of keypad keys 2 to 9; a letter maps to the first key whose
			// last letter is not below it, so 'k' passes 'i' and stops at 'l', index 3, giving
			// '5'.
			char[] t = { 'c', 'f', 'i', 'l', 'o', 's', 'v', 'z',  }; 
			if (x >= 'a') {
				for (int k = 0; k < t.length; k++) {
					if (x <= t[k]) {
						x = (char)('2' + k);
						break;
					}
				}
			}
			// Anything still not a digit, such as spaces, '+', '-' or brackets, is dropped.
			if (x >= '0' && x <= '9') {
				dst = dst + x;
				continue;
			}
		}
		
		return dst;
	}

	/**
	 * Returns the thread unstarted; the import button starts it.
	 */
	public Thread importContacts() {    	
    	return new Thread () {
            public void run() {
        		try {
                	Cursor   cursor = app.getContentResolver()
                			.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                	while(cursor.moveToNext()){
            			String contactId = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts._ID));
            			String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            			// Only contacts flagged with a phone number get a second query for their
            			// phone rows.
            			if(hasPhone.equals("1")){
            				Cursor phones = app.getContentResolver()
            						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
            								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
            								new String[] { contactId }, null);
            				int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            				String contact = cursor.getString(nameFieldColumnIndex);

            				while (phones.moveToNext()) {
            					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            					String phoneType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            					// The numeric TYPE is turned into a label; a non-empty label L
            					// makes the name "Ann (L)".
            					int type = Integer.parseInt(phoneType);
            					phoneType = PhoneNumberInfo.phoneTypeToString(type);
            					
            					String t[] = new String[4];
            					t[0] = contact;
            					// Slot 0 carries the display name and slot 1 the cleaned number.
            					t[1] = cleanupPhoneNumber(phoneNumber);
            					if (!phoneType.equals("")) {
            						t[0] = t[0] + " (" + phoneType+ ")";
            					}
            					app.sendMainThreadMsg("addContact", t);
            					
            					// Wait until the main thread has handled the contact and interrupts us
            					try {
            						// The sleep ends early only on interrupt; the catch swallows
            						// it so the loop moves to the next number.
            						Thread.sleep(8388607);
            					} catch(Exception e) {
            						
            					}
            				}
            				// Closes the phone cursor before the loop moves on to the next
            				// contact.
            				phones.close();
            			}    			
            		}
                	cursor.close();
       			
        		} catch (Exception e) {
        		}
        		
        		// Clearing this lets the import button start again and makes resumeImporting do
        		// nothing.
        		importing = null;
        		if (importingAlertBox != null) {
        			importingAlertBox.dismiss();
        			importingAlertBox = null;
        		}
            } 
         };
    }
	
	

	public void show() {
		boolean back = true;

		hideKeyboard();
		// && binds tighter than ||, so add, edit, and detail reached from anywhere but edit slide
		// right as forward steps; everything else slides left. Edit to detail therefore slides
		// left.
		if (sub_screen == ContactsSubScreen.AddContact || 
			sub_screen == ContactsSubScreen.ContactEdit ||
			sub_screen == ContactsSubScreen.ContactDetail && last_screen != ContactsSubScreen.ContactEdit) back = false;			

		if (back) {
			flipper.setInAnimation(app.anLeftIn);
			flipper.setOutAnimation(app.anLeftOut);
		} else {
			flipper.setInAnimation(app.anRightIn);
			flipper.setOutAnimation(app.anRightOut);
		}
			
		// Flipper children must be laid out in the same order as ContactsSubScreen.
		flipper.setDisplayedChild(sub_screen.ordinal());
	}
	
	public void setSubScreen(ContactsSubScreen aScreen) {
		// last_screen must be updated before show() reads it.
		last_screen = sub_screen;
		sub_screen = aScreen;
		show();
	}
	
	/**
	 * Prefills the add screen from the given item and switches to the contacts tab; sel_item is
	 * null so a save inserts a new entry.
	 */
	public void addContact(ContactItem item) {
    	sel_item = null;
		edAddName.setText(item.name);
		edAddTel.setText(item.number);
		setSubScreen(ContactsSubScreen.AddContact);
		app.setCurrentScreen(AppScreen.Contacts);		
	}
	
	/**
	 * Wakes the import thread from its sleep; every commit path calls this, so the import moves
	 * one contact at a time.
	 */
	public void resumeImporting() {
        if (importing != null)
        	importing.interrupt();
	}

	public void tryCommitContactItem(final ContactItem item, final ContactItem edit_item) {
		int i, rc;
		// Input with neither name nor number is ignored.
		if (item.name.length() == 0 &&
			item.number.length() == 0)
		{
			return;
		}
		
		// An entry with the same name and number already exists
		for (i = 0; i < liContacts.getCount(); i++) {
        	ContactItem ci = (ContactItem)liContacts.getItemAtPosition(i);
        	if (ci == edit_item) continue;
			rc = ci.name.compareToIgnoreCase(item.name);
        	if (rc == 0) {
        		if (item.name.length() > 0) {
        			if (ci.number.compareToIgnoreCase(item.number) == 0) {
        				commitContactItem(-1, item, edit_item);
        				resumeImporting();
        				return;
        			}
        		} else {
        			if (ci.number.compareToIgnoreCase(item.number) == 0) {
        				commitContactItem(-1, item, edit_item);
        				resumeImporting();
        				return;
        			}
        		}
        	}
		}


		// Second pass: since the list is sorted, the first name sorting after the new one is the
		// insert point; inserting Bob into Ann, Carl stops at i 1.
		for (i = 0; i < liContacts.getCount(); i++) {
        	ContactItem ci = (ContactItem)liContacts.getItemAtPosition(i);
        	if (ci == edit_item) continue;
			rc = ci.name.compareToIgnoreCase(item.name);
        	if (rc == 0) {
        		// Copied into a final local so the dialog callbacks can use the index.
        		final int k = i;
	        	app.showAlertMsg(
						"\"" + item.name + "\" already exists!",
						"Current number is " + ci.number + "\n"
						+ "New number is " + item.number,
						"Add", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
				        		// Add inserts at k, ahead of the existing entry with the same
				        		// name.
				        		commitContactItem(k, item, edit_item);
				        		resumeImporting();
							}
						}, 
						"Drop It", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Drop It changes nothing and only lets the import continue.
								resumeImporting();
							}
						},
						"Replace", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Replace removes the clashing entry and puts the new one at the
								// same index.
								remove_item(k);
				        		commitContactItem(k, item, edit_item);
				        		resumeImporting();
							}
						}); 
        		// Returns with the dialog open; an import waits asleep until a button is pressed.
        		return;
        	} else if (rc > 0) {
        		commitContactItem(i, item, edit_item);
        		resumeImporting();
        		return;
        	}
		}
    	// No later name was found, so i equals the count and the entry is appended.
    	commitContactItem(i, item, edit_item);
		resumeImporting();	
    	return;
	}

	private void add_item(int i, ContactItem item) {
    	// Every insert or removal marks the contacts as changed on the app.
    	app.contacts_dirty = true;
		contacts.add(i, item);
	}
	
	private void remove_item(ContactItem item) {
    	app.contacts_dirty = true;
		contacts.remove(item);
	}

	private void remove_item(int i) {
    	app.contacts_dirty = true;
		contacts.remove(i);
	}
	
	private void commitContactItem(int i, ContactItem item, ContactItem edit_item) {
    	sel_item = item;
    	// An index of -1 means nothing is inserted.
    	if (i >= 0) {
    		add_item(i, sel_item);
    	}
    	// The old entry is removed after the insert because i was computed while the old entry was
    	// still in the list.
    	if (edit_item != null) {
    		remove_item(edit_item);
    		tvDetailName.setText(sel_item.name);
    		tvDetailTel.setText(sel_item.number);
    		setSubScreen(ContactsSubScreen.ContactDetail);
    	} else {
	    	setSubScreen(ContactsSubScreen.Main);
    	}
    	((ArrayAdapter<?>)liContacts.getAdapter()).notifyDataSetChanged();
	}
	
	private void hideKeyboard()
	{
		// Hides the soft keyboard for each input field's window token.
		app.hideKeyboard(edEditName.getWindowToken());
		app.hideKeyboard(edEditTel.getWindowToken());
		app.hideKeyboard(edAddName.getWindowToken());
		app.hideKeyboard(edAddTel.getWindowToken());
		app.hideKeyboard(edSearch.getWindowToken());
	}
}
