/*
 * Bundles a row position with its list view and row view as one object.
 */
package com.telmerix.hello;

import android.view.View;
import android.widget.ListView;

public class MyViewTag
{
	public int position;
    public ListView list;
    public View view;
	
	public MyViewTag(int pos, ListView _list, View v)
    {
		position = pos;
		list = _list;
		view = v;
    }
}
