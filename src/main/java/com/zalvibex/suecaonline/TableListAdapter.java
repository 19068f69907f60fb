/*
 * Fills list rows for game tables. Each row is inflated from the layout id passed to the
 * constructor and keeps its two text views in a holder stored as the row's tag. The row then shows
 * the table's name and its players summary, both taken from the table's get lookups.
 */
package com.zalvibex.suecaonline;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TableListAdapter extends ArrayAdapter<Table>{
	private Activity activity;
	private LayoutInflater inflater=null;
	private int resource;
	private int colors[] = new int[] { 0x30ffffff, 0x30808080 };

	public TableListAdapter(Activity context, int textViewResourceId, List<Table> objects) {
		super(context, textViewResourceId, objects);
        activity = context;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The id given to the superclass is also used here as the layout for every row.
        resource = textViewResourceId;
	}
	
	public static class ViewHolder{
		TextView tableName;
		TextView tablePlayers;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // views are looked up once; recycled rows reuse the holder in their tag.
        if(convertView==null){
        	// With a null parent, the layout_ attributes on the row's root view are not applied.
        	vi = inflater.inflate(resource, null);
        	holder = new ViewHolder();
        	
        	holder.tableName = (TextView) vi.findViewById(R.id.listName);
        	holder.tablePlayers = (TextView)vi.findViewById(R.id.listPlayers);
            vi.setTag(holder);
        } else {
            holder=(ViewHolder)vi.getTag();
        }

        Table tbl = getItem(position);
        // These keys must match the ones handled by Table.get; any other key yields a not-found
        // text.
        holder.tableName.setText(tbl.get("name"));
        holder.tablePlayers.setText(tbl.get("players"));
       
        return vi;
	}
}
