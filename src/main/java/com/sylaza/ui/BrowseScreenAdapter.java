/*
 * Builds the four cells of BrowseScreen's grid, one per entry in mThumbIds. Each cell is a new
 * horizontal LinearLayout holding an icon and a white label chosen by position. Sizes and margins
 * are fractions of the display's width and height.
 */
package com.sylaza.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaza.R;

class BrowseScreenAdapter extends BaseAdapter {

	public BrowseScreenAdapter(Context c) {
		mContext = c;
	}

	private Context mContext;

	public int getCount() {
		// Fixed at four, the length of mThumbIds.
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		// Returns no item and id 0; BrowseScreen's click listener works from the position alone.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new view with icon and label for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view is built on every call; convertView is not reused.
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		WindowManager wMgr = (WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		// Example for a 480x800 display: each cell is at least 200 high and 240 wide, the icon at
		// most 160 high, the left margin 19 (480/25 in integer math) and the top margin 25.
		ll.setMinimumHeight(wMgr.getDefaultDisplay().getHeight()/4);
		ll.setMinimumWidth(wMgr.getDefaultDisplay().getWidth()/2);

		ImageView imageView = new ImageView(mContext);
		imageView.setAdjustViewBounds(true);
		imageView.setMaxHeight(wMgr.getDefaultDisplay().getHeight()/5);
		LinearLayout.LayoutParams moLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		 		LinearLayout.LayoutParams.WRAP_CONTENT);
		moLayoutParams.leftMargin = wMgr.getDefaultDisplay().getWidth()/25;
		moLayoutParams.topMargin = wMgr.getDefaultDisplay().getHeight()/32;
		imageView.setLayoutParams(moLayoutParams);
		imageView.setImageResource(mThumbIds[position]);
		
		TextView TV = new TextView(mContext);
		LinearLayout.LayoutParams moLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		 		LinearLayout.LayoutParams.WRAP_CONTENT);
		moLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		TV.setLayoutParams(moLayoutParams2);
		TV.setTextColor(Color.rgb(255,255,255));
		
		// Labels follow the order of mThumbIds, and positions match BrowseScreen's switch.
		switch(position) {
			case 0:TV.setText(mContext.getString(R.string.news));
					break;
			case 1:TV.setText(mContext.getString(R.string.sports));
					break;
			case 2:TV.setText(mContext.getString(R.string.music));
					break;
			case 3:TV.setText(mContext.getString(R.string.country));
					break;
		}
		
		ll.addView(imageView,0);
		ll.addView(TV,1);
		
		return ll;

	}

	// references to our images
	private Integer[] mThumbIds = { R.drawable.news,
			R.drawable.sports, R.drawable.music, R.drawable.country
	};
}
