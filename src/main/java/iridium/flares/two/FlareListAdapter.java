package iridium.flares.two;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * Row 0 is a header of column titles; row p (p >= 1) shows flares[p - 1].
 */
public class FlareListAdapter extends BaseAdapter
{
//=============================================================================
//	Member variables
//=============================================================================
	private LayoutInflater layoutInflater;
	private Vector<Flare> flares;
	/**
	 * The view last returned for each position, indexed by position; resizeColumns reads it.
	 */
	private Vector<View> listItems = new Vector<View>();
	private Context context;
	/**
	 * Cached maximum width per column; an entry stays null until that column is measured.
	 */
	private Vector<Integer> columnWidths = new Vector<Integer>();

//=============================================================================
//	Constructor and initialization method(s)
//=============================================================================
	public FlareListAdapter(Context context, Vector<Flare> flares) 
	{
		Global.log(" -> " + Global.getCurrentMethod());

	    layoutInflater = LayoutInflater.from(context);

	    this.flares = flares;
	    this.context = context;

		Global.log("<-  " + Global.getCurrentMethod());

	    return;
	}

//=============================================================================
//	Methods implementation
//=============================================================================
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	public boolean isEnabled(int position)
	{
		// The header row cannot be selected.
		return position > 0;
	}

	public int getCount() 
	{
	    // A null vector gives no rows at all; an empty vector gives the header alone.
	    return flares == null ? 0 : flares.size() + 1; // Number of flare elements plus the header
	}
	
	public Vector<Flare> getFlares()
	{
		return flares;
	}

	public View getItemView(int position)
	{
		View itemView = null;
		if (position < listItems.size())
			itemView = listItems.elementAt(position);

		return itemView;
	}

	public Object getItem(int position) {
	    // Returns the position itself, not the flare.
	    return position;
	}

	public long getItemId(int position) 
	{
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		Flare flare = position == 0 ? null : flares.elementAt(position - 1);
		ListItemParts listItemParts;

		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.flare_list_item, null);
			
			listItemParts = new ListItemParts();
			listItemParts.date = (TextView) convertView.findViewById(R.id.flareDate);
			listItemParts.time = (TextView) convertView.findViewById(R.id.flareTime);
			listItemParts.magnitude = (TextView) convertView.findViewById(R.id.flareMagnitude);
			listItemParts.elevation = (TextView) convertView.findViewById(R.id.flareElevation);
			listItemParts.azimuth = (TextView) convertView.findViewById(R.id.flareAzimuth);
			listItemParts.satelliteName = (TextView) convertView.findViewById(R.id.flareSatelliteName);
			listItemParts.flare = flare;		

			// Associate the item parts to the convert view
			convertView.setTag(listItemParts);
		}
		else
		{
			// A recycled view may have been the header or another flare, so both branches below
			// reset every text and color.
			listItemParts = (ListItemParts) convertView.getTag();
		}

		if (position == 0)
		{
			// Set the column titles for the header item
			listItemParts.date.setText("DATE");
			listItemParts.time.setText("TIME");
			listItemParts.magnitude.setText("MAG.");
			listItemParts.elevation.setText("EL.");
			listItemParts.azimuth.setText("AZ.");
			listItemParts.satelliteName.setText("SAT.");
			listItemParts.flare = null;		

			// Set text color
			int color = context.getResources().getColor(R.drawable.header_color);
			listItemParts.date.setTextColor(color);
			listItemParts.time.setTextColor(color);
			listItemParts.magnitude.setTextColor(color);
			listItemParts.elevation.setTextColor(color);
			listItemParts.azimuth.setTextColor(color);
			listItemParts.satelliteName.setTextColor(color);
		}
		else
		{
			// Set date, time and satellite name for the flare item
			try {listItemParts.date.setText(flare.getDate());} catch (IridiumException e) {listItemParts.date.setText("");}
			try {listItemParts.time.setText(flare.getTime());} catch (IridiumException e) {listItemParts.time.setText("");}
			listItemParts.magnitude.setText(Integer.toString(flare.getMagnitude()));
			listItemParts.elevation.setText(Integer.toString(flare.getElevation()));
			listItemParts.azimuth.setText(Integer.toString(flare.getAzimuth()));
			listItemParts.satelliteName.setText(flare.getSatelliteName().replaceAll("Iridium", "Ir."));
			listItemParts.flare = flare;		

			// Set text color
			int color = context.getResources().getColor(R.drawable.text_color);
			listItemParts.date.setTextColor(color);
			listItemParts.time.setTextColor(color);
			listItemParts.magnitude.setTextColor(color);
			listItemParts.elevation.setTextColor(color);
			listItemParts.azimuth.setTextColor(color);
			listItemParts.satelliteName.setTextColor(color);
		}

		// Security. Make sure that listItems can handle the requested length
		if (listItems.size() < getCount())
			listItems.setSize(getCount());
		
		// Finally, update our listItems vector to make sure that we have the given view
		listItems.setElementAt(convertView, position);

		Global.log("<-  " + Global.getCurrentMethod());

		return convertView;
	}
	
	/**
	 * Aligns the columns of all known items by giving every cell of a column
	 * the width of the widest cell in that column.
	 */
	public void resizeColumns() 
	{
		Global.log(" -> " + Global.getCurrentMethod());

    	int n = getCount();
    	
    	// More than one row means the header plus at least one flare.
    	if (n > 1) // if there's no entries, this process becomes sadly complicated for nothing! 
    	{
    		// Go through all head and items and get the column widths and store them
    		// in a matrix where each line is a new item (head included).
    		Vector<Vector<View>> tableItems = new Vector<Vector<View>>();
    		ListItemParts listItemParts;
    		View listItem;
    		for (int r = 0; r < n; ++r)
    		{
    			// Positions never drawn have no stored view and are left out of the table.
    			listItem = getItemView(r);
    			if (listItem != null)
    			{
    				listItemParts = (ListItemParts) listItem.getTag();
    				tableItems.add(listItemParts.getViewList());
    			}
    		}
    		
    		int nbColumns = ListItemParts.VIEW_COUNT;
    		
    		// Initialize the column widths
    		if (columnWidths.size() < nbColumns) columnWidths.setSize(nbColumns);
    		
    		int maxColumnWidth;
    	
    		// Go through the columns
    		for (int c = 0; c < nbColumns; ++c)
    		{
    			// Each column is measured only once. Later calls reuse the cached width even if
    			// wider rows appear.
    			if (columnWidths.elementAt(c) == null) maxColumnWidth = getMaxColumnWidth(tableItems, c);
    			else maxColumnWidth = columnWidths.elementAt(c);
    			
    			// For each column, fix the column size to be the max for that column.
    			TextView tv;
    			for (Vector<View> row : tableItems)
    			{
    				tv = (TextView) row.elementAt(c);

    				setTextViewStyle(tv, c, maxColumnWidth);
    			}
    		}
    		
    		for (int r = 0; r < n; ++r)
    			if (getItemView(r) != null)
    				getItemView(r).requestLayout();
        }

		Global.log("<-  " + Global.getCurrentMethod());

    	return;
    }
	
	public int getMaxColumnWidth(Vector<Vector<View>> tableItems, int columnIndex)
	{
		int maxColumnWidth = 0;
		int columnWidth;
		TextView tv;

		// Go through the column
		for (Vector<View> row : tableItems)
		{
			tv = (TextView) row.elementAt(columnIndex);				
			// getWidth is the laid-out width; a view not yet laid out reports 0.
			columnWidth = tv.getWidth();

			if (columnWidth > maxColumnWidth)
				maxColumnWidth = columnWidth;
		}
		
		// We store it, knowing the column won't grow!
		columnWidths.setElementAt(maxColumnWidth, columnIndex);
		
		return maxColumnWidth;
	}
	
	public void setTextViewStyle(TextView tv, int columnIndex, int maxColumnWidth)
	{
		// Layout width
		if (columnIndex == 0)
		{
			// Columns 0 and 5 are the outer edges and get a narrower outer padding of 3.
			tv.setPadding(3, 10, 11, 10);
			// Width is the column's widest content plus both paddings. Example: a widest cell of
			// 80 gives 80 + 11 + 3 = 94, so every cell's text area is the same 80.
			tv.setWidth(maxColumnWidth + 11 + 3);
		}
		else if (columnIndex == 1)
		{
			tv.setPadding(11, 10, 4, 10);
			tv.setWidth(maxColumnWidth + 11 + 4);
		}
		else if (columnIndex == 2)
		{
			tv.setPadding(4, 10, 11, 10);
			tv.setWidth(maxColumnWidth + 4 + 11);
		}
		else if (columnIndex == 5)
		{
			tv.setPadding(11, 10, 3, 10);
			tv.setWidth(maxColumnWidth + 11 + 3);
		}
		else
		{
			tv.setPadding(11, 10, 11, 10);
			tv.setWidth(maxColumnWidth + 11 + 11);
		}
		
		if (columnIndex == 2 || columnIndex == 3 || columnIndex == 4)
		{
			tv.setGravity(Gravity.RIGHT);
		}
	}
}
