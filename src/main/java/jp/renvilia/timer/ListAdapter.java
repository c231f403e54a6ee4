/*
 * Adapter that shows each SDListData row by inflating the layout id given to the constructor and
 * putting the row's strItemName into textSDItem.
 */
package jp.renvilia.timer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends ArrayAdapter<SDListData>{

	LayoutInflater inflater;
	int layoutId;
	Context contextAPP;

	public ListAdapter(Context context, int textViewResourceId){
		super(context, textViewResourceId);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = textViewResourceId;
		contextAPP = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		View view = convertView;
		SDListData item;

		// Reuses the recycled view when the list offers one and inflates only when it is null.
		if(view == null){
			view = inflater.inflate(layoutId, null);
		}

		item = this.getItem(position);
		TextView SDTextview = (TextView)view.findViewById(R.id.textSDItem);

		ImageView SDImagview = (ImageView)view.findViewById(R.id.imageViewIcon);

		SDTextview.setText(item.strItemName);
		 return view;
	 }  //End of getView method
 }
