/*
 * A ListView that, after every layout pass, has a FlareListAdapter widen each cell to its column's
 * widest cell, then lays its children out again so the new widths show.
 */
package iridium.flares.two;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Vector;

public class FlareListView extends ListView
{
	public FlareListView(Context context)
	{
		super(context);
	}

	public FlareListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FlareListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setAdapter(FlareListAdapter flareAdapter)
	{
		super.setAdapter(flareAdapter);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		super.onLayout(changed, l, t, r, b);
		
		ListAdapter listAdapter = getAdapter();
		if (listAdapter != null)
		{
			if (listAdapter instanceof FlareListAdapter)
			{
				((FlareListAdapter) listAdapter).resizeColumns();
				// resizeColumns changes widths after the children were placed, so they are laid
				// out again to take those widths.
				layoutChildren();
			}
		}

		Global.log("<-  " + Global.getCurrentMethod());

		return;
	}
	
	public Vector<Flare> getFlares()
	{
		// Expects the adapter to be a FlareListAdapter; returns the adapter's own flare vector.
		return ((FlareListAdapter) getAdapter()).getFlares();
	}
}
