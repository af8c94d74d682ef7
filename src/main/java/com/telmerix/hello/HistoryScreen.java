/*
 * Drives the call history screen, which has four lists (all, outgoing, received, missed) and a
 * detail page reached through a ViewFlipper. Each list is an ArrayList shown through its own
 * ContactItemAdapter. A committed call's ContactItem goes to the front of the all list and of its
 * typed list, so the same object sits in both, and every add or remove sets
 * app.call_history_dirty. The type button cycles the visible list through HistoryType order. The
 * remove, save and call buttons act on the row selected in the list for the current type.
 */
package com.telmerix.hello;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class HistoryScreen {
	private hello app;
	private View view;
	private ViewFlipper flipper;
	private ViewFlipper typeFlipper;
	private Button buType, buRemove, buBack;
	private Button buRemoveItem, buSaveItem, buCallItem;
	public ListView allHistoryListView;
	private ListView outHistoryListView, recvHistoryListView, missHistoryListView;
	private TextView tvTitle, tvDetailName, tvDetailTel, tvDetailTime, tvDetailDur, tvDetailType;
	/**
	 * Each label array is indexed by HistoryType ordinal, so its order must follow the enum.
	 */
	static String[] titleLabel = { "All Calls", "Outgoing Calls", "Received Calls", "Missed Calls" };
	static String[] buttonLabel = { "< All", "< Outgoing", "< Received", "< Missed" };
	static String[] typeLabel = { "", "Outgoing", "Received", "Missed" };

	/**
	 * These are the adapters' backing lists; a change to one shows only after notifyDataSetChanged
	 * on the matching list view.
	 */
	private final ArrayList<ContactItem> allHistory = new ArrayList<ContactItem>();
	private final ArrayList<ContactItem> outHistory = new ArrayList<ContactItem>();
	private final ArrayList<ContactItem> recvHistory = new ArrayList<ContactItem>();
	private final ArrayList<ContactItem> missHistory = new ArrayList<ContactItem>();
	
	/**
	 * setType keeps nextType as the type after type in enum order, for the cycle button.
	 */
	private HistoryType type = HistoryType.All;
	private HistoryType nextType = HistoryType.Outgoing;

	public HistoryScreen( hello aApp, View aView) {
		this.view = aView;
		this.app = aApp;

		flipper = (ViewFlipper) app.findViewById(R.id.historyViewFlipper); 
		typeFlipper = (ViewFlipper) app.findViewById(R.id.historyTypeFlipper); 

		allHistoryListView  = (ListView) app.findViewById( R.id.allHistoryListView);
		outHistoryListView  = (ListView) app.findViewById( R.id.outHistoryListView);
		recvHistoryListView = (ListView) app.findViewById( R.id.recvHistoryListView);
		missHistoryListView = (ListView) app.findViewById( R.id.missHistoryListView);
		buType = (Button) app.findViewById( R.id.historyTypeButton);
		buRemove = (Button) app.findViewById( R.id.historyRemoveButton);
		buBack = (Button) app.findViewById( R.id.historyBackButton);
		buRemoveItem = (Button) app.findViewById( R.id.rmHisItemButton) ;
		buSaveItem = (Button) app.findViewById( R.id.saveHisItemButton);
		buCallItem = (Button) app.findViewById( R.id.callHisItemButton);
		tvTitle = (TextView) app.findViewById( R.id.historyTitle);
		tvDetailName = (TextView) app.findViewById( R.id.historyDetailNameText);
		tvDetailTel  = (TextView) app.findViewById( R.id.historyDetailTelText);
		tvDetailTime = (TextView) app.findViewById( R.id.historyDetailTimeText);
		tvDetailDur = (TextView) app.findViewById( R.id.historyDetailDurationText);
		tvDetailType = (TextView) app.findViewById( R.id.historyDetailTypeText);

		setupHistoryListView( allHistoryListView, allHistory);
		setupHistoryListView( outHistoryListView, outHistory);
		setupHistoryListView( recvHistoryListView, recvHistory);
		setupHistoryListView( missHistoryListView, missHistory);

		// This runs after the views are found, since setType writes to tvTitle, buType and
		// typeFlipper.
		setType( HistoryType.All);
		
		buType.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				setType( nextType);
			}
		});

		buRemove.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// On OK in All mode, every list is emptied. Otherwise the typed list is emptied,
				// and the all list drops only the rows of that type.
				app.showAlertMsg( "Remove all records from this list?", "Press OK to confirm", "OK", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which) {
						if (type == HistoryType.All) {
							removeList( allHistoryListView, allHistory);
							removeList( outHistoryListView, outHistory);
							removeList( recvHistoryListView, recvHistory);
							removeList( missHistoryListView, missHistory);
						}
						else {
							if (type == HistoryType.Outgoing) removeList( outHistoryListView, outHistory);
							else if (type == HistoryType.Received) removeList( recvHistoryListView, recvHistory);
							else if (type == HistoryType.Missed) removeList( missHistoryListView, missHistory);
							// The loop walks backward so that removing index i leaves the
							// positions still to visit unchanged. The list view reads from
							// allHistory, so its positions match list indexes.
							for( int i = allHistoryListView.getCount() - 1; i >= 0; i--) {
								ContactItem ci = (ContactItem) allHistoryListView.getItemAtPosition(i);
								HistoryItem hi = (HistoryItem) ci.obj;
								if (hi.type == type) remove_item( allHistory, i);
							}
						}
						((ArrayAdapter<ContactItem>) allHistoryListView.getAdapter()).notifyDataSetChanged();
						((ArrayAdapter<ContactItem>) outHistoryListView.getAdapter()).notifyDataSetChanged();
						((ArrayAdapter<ContactItem>) recvHistoryListView.getAdapter()).notifyDataSetChanged();
						((ArrayAdapter<ContactItem>) missHistoryListView.getAdapter()).notifyDataSetChanged();
						HistoryScreen.this.view.invalidate();
					}
				}, "Cancel", null, null, null);
			}
		});
		
		buBack.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Slides back from the detail page to the list page.
				flipper.setInAnimation( app.anLeftIn);
				flipper.setOutAnimation( app.anLeftOut);
				flipper.showPrevious();
			}
		});
		
		buRemoveItem.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				ContactItem ci = (ContactItem) getSelectedItem();
				HistoryItem hi = (HistoryItem) ci.obj;
				// The item is removed by object from allHistory, then from its typed list. Any
				// type other than Received or Missed is treated as outgoing here.
				remove_item( allHistory, ci);
				((ArrayAdapter<ContactItem>) allHistoryListView.getAdapter()).notifyDataSetChanged();
				if (hi.type == HistoryType.Received) {
					remove_item( recvHistory, ci);
					((ArrayAdapter<ContactItem>) recvHistoryListView.getAdapter()).notifyDataSetChanged();
				}
				else if (hi.type == HistoryType.Missed) {
					remove_item( missHistory, ci);
					((ArrayAdapter<ContactItem>) missHistoryListView.getAdapter()).notifyDataSetChanged();
				}
				else {
					remove_item( outHistory, ci);
					((ArrayAdapter<ContactItem>) outHistoryListView.getAdapter()).notifyDataSetChanged();
				}
				// Returns to the list, since the detail page now shows a removed call.
				flipper.setInAnimation( app.anLeftIn);
				flipper.setOutAnimation( app.anLeftOut);
				flipper.showPrevious();
			}
		});
		
		buSaveItem.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				ContactItem ci = (ContactItem) getSelectedItem();
				app.cs.addContact( ci);
			}
		});
		
		buCallItem.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				ContactItem ci = (ContactItem) getSelectedItem();
				// Uses the same number formatting as a tap on the row.
				app.ps.makeCall( formatChisNumber((HistoryItem) ci.obj), ci.name);
			}
		});
	}

    /**
     * One icon per HistoryType ordinal; All has no icon and is marked -1.
     */
    private static int drawable_id[] = {
    	-1,
    	R.drawable.outgoing_call,
    	R.drawable.incoming_call,
    	R.drawable.missed_call
    };

	public int getIcon( HistoryType atype) {
		return drawable_id[atype.ordinal()];
	}

	/**
	 * Example: from Missed (ordinal 3) next is 4, which equals the number of types, so it wraps to
	 * All and the button reads "< All".
	 */
	public void setType( HistoryType aType) {
		type = aType;
		HistoryType[] types = HistoryType.values();
		int next = type.ordinal()+1;
		if (next >= types.length) next = 0;
		nextType = types[next];
		tvTitle.setText( titleLabel[ type.ordinal()]);
		buType.setText( buttonLabel[ nextType.ordinal()]);
		typeFlipper.setDisplayedChild( type.ordinal());
	}

	/**
	 * Removes by position. Like the object overload below it, which removes the first equal item,
	 * it sets the app's dirty flag.
	 */
	private void remove_item( ArrayList<ContactItem> list, int i) {
		app.call_history_dirty = true;
		list.remove( i);
	}

	private void remove_item( ArrayList<ContactItem> list, ContactItem item) {
		app.call_history_dirty = true;
		list.remove( item);
	}

	private void add_item( ArrayList<ContactItem> list, ContactItem item) {
		app.call_history_dirty = true;
		// Inserting at index 0 keeps the newest call first.
		list.add( 0, item);
	}

	private void removeList( ListView v, ArrayList<ContactItem> list) {
		int i;
		// Counts from the list view, whose adapter is backed by list, so every entry is removed
		// from the end.
		for( i = v.getCount() - 1; i >= 0; i--) {
			remove_item( list, i);
		}
	}

	/**
	 * Compares by identity and returns -1 when obj is not in the list.
	 */
	private int findItemPositionInList( ListView v, Object obj) {
		int i;
		for( i = 0; i < v.getCount(); i++) {
			if (v.getItemAtPosition(i) == obj) return i;
		}
		return -1;
	}

	/**
	 * Reads the selected position from the list that matches the current type, so the result
	 * depends on which list is shown.
	 */
	public Object getSelectedItem() {
		Object itemAtPosition;
		if (type == HistoryType.All) {
			int sel_position = ContactItem.findSelectedPosition( allHistoryListView);
			itemAtPosition = allHistoryListView.getItemAtPosition( sel_position);
		}
		else if (type == HistoryType.Outgoing) {
			int sel_position = ContactItem.findSelectedPosition( outHistoryListView);
			itemAtPosition = outHistoryListView.getItemAtPosition( sel_position);
		}
		else if (type == HistoryType.Received) {
			int sel_position = ContactItem.findSelectedPosition( recvHistoryListView);
			itemAtPosition = recvHistoryListView.getItemAtPosition( sel_position);
		}
		else {
			int sel_position = ContactItem.findSelectedPosition( missHistoryListView);
			itemAtPosition = missHistoryListView.getItemAtPosition( sel_position);
		}
		return itemAtPosition;
	}
	
	private void setupHistoryListView( ListView hv, ArrayList<ContactItem> arrayList) {
        // The adapter gets the same ArrayList that add_item and remove_item change.
        hv.setAdapter( new ContactItemAdapter( app, R.layout.contact_icon_item, arrayList));

        // Clears every earlier highlight in this list (the All list shares its rows with the typed
        // lists, so it may hold several), and repaints a row only when it is on screen.
        // getChildAt counts from the first visible row, e.g. pos2 12 with vp0 10 gives child 2.
        hv.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View v, int pos, long id) {
				ContactItem item = (ContactItem) parent.getItemAtPosition( pos);
				HistoryItem hi = (HistoryItem) item.obj;
				int pos2 = ContactItem.findSelectedPosition( (ListView)parent);
				int vp0 = parent.getFirstVisiblePosition();
				int vp1 = parent.getLastVisiblePosition();
				while (pos2 >= 0) {
					((ContactItem) parent.getItemAtPosition(pos2)).selected = false;
					if ( (pos2 >= vp0) && (pos2 <= vp1) ) {
						parent.getChildAt(pos2 - vp0).setBackgroundDrawable( null);
					}
					pos2 = ContactItem.findSelectedPosition( (ListView)parent);
		        }
		        // The row is marked after the clearing loop, so the loop cannot unmark it. The
		        // flag lets getSelectedItem find this row for the detail buttons.
		        item.selected = true;
				v.setBackgroundDrawable( app.getResources().getDrawable(R.drawable.blue_color));
		        tvDetailName.setText( item.name);
		        tvDetailTel.setText( item.number);
		        tvDetailTime.setText( item.date);
		        tvDetailDur.setText( hi.getDurString());
		        // The type line also tells whether the call connected, e.g. "Missed(Not
		        // Connected)".
		        if (hi.has_connected) {
			        tvDetailType.setText( typeLabel[ hi.type.ordinal()] + "(Connected)");
		        }
		        else {
			        tvDetailType.setText( typeLabel[ hi.type.ordinal()] + "(Not Connected)");
		        }
				// Slides forward to the detail page.
				flipper.setInAnimation( app.anRightIn);
				flipper.setOutAnimation( app.anRightOut);
				flipper.showNext();
			}

			public void onNothingSelected(AdapterView parent) {
				Log.d( "HELLO", "Noting Selected?");
			}
		});

		// A tap places the call at once, while selecting a row opens its details.
		hv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				ContactItem item = (ContactItem) parent.getItemAtPosition( position);
				app.ps.makeCall( formatChisNumber((HistoryItem) item.obj), item.name);
			}
		});
	}

	/**
	 * Outgoing numbers are stored as dialed, and other numbers normally carry the prefix already.
	 * The startsWith test keeps the prefix from being added twice.
	 */
	private String formatChisNumber(HistoryItem item) {
		Log.d("HELLO", "format chis number");
		if ((item.type == HistoryType.Outgoing) || (item.number.startsWith( app.obitalkPrefix)) ) {
			return item.number;
		}
		else {
			return app.obitalkPrefix + item.number;
		}
	}
	
	public void commit_item( HistoryItem item) {
        // Builds the row from the call's time string and type icon, and keeps the HistoryItem in
        // obj for the details and redial. An item of type All goes only into the all list.
        ContactItem ci = new ContactItem( item.name, item.number, item.getTimeString(), getIcon( item.type),
                                          item );
		add_item( allHistory, ci);
		((ArrayAdapter<ContactItem>) allHistoryListView.getAdapter()).notifyDataSetChanged();
		if (item.type == HistoryType.Outgoing) {
			add_item( outHistory, ci);
			((ArrayAdapter<ContactItem>) outHistoryListView.getAdapter()).notifyDataSetChanged();
		}
		else if (item.type == HistoryType.Received) {
			add_item( recvHistory, ci);
			((ArrayAdapter<ContactItem>) recvHistoryListView.getAdapter()).notifyDataSetChanged();
		}
		else if (item.type == HistoryType.Missed) {
			add_item( missHistory, ci);
			((ArrayAdapter<ContactItem>) missHistoryListView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Resets the type to All and both flippers without animation, then restores the animations
	 * for later moves.
	 */
	public void resetScreen() {
		//remove History animation before resetting the selection
		typeFlipper.setInAnimation( null);
		typeFlipper.setOutAnimation( null);
		flipper.setInAnimation( null);
		flipper.setOutAnimation( null);
		// With no animations set, typeFlipper jumps straight to the All list.
		setType( HistoryType.All);
		// Child 0 is the list page; showNext moves from it to the detail page.
		flipper.setDisplayedChild( 0);
		typeFlipper.setInAnimation( app.anLeftIn);
		typeFlipper.setOutAnimation( app.anLeftOut);
		flipper.setInAnimation( app.anRightIn);
		flipper.setOutAnimation( app.anRightOut);
	}

}
