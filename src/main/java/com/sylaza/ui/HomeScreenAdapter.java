/*
 * Supplies the four cells of the home screen grid, each a vertical layout with a white label above
 * an icon sized from the display. The first cell's icon is picked on each call from the Now
 * Playing data read through DbStoreWrapper, while the other cells map position straight to
 * mThumbIds.
 */
package com.sylaza.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;

import java.util.Vector;

class HomeScreenAdapter extends BaseAdapter {
	/**
	 * Given to every cell's icon, not only the first, so a lookup by this id inside a cell finds
	 * its image.
	 */
	public static final int LISTEN_IMG_ID = 90;

	// The last entry is the "listen" image shown when nothing is playing; it is not a grid item.
	private Integer[] mThumbIds =
			{	R.drawable.listen,
				R.drawable.discover,
				R.drawable.favorites,
				R.drawable.settings,
				R.drawable.listenoff
			};
	
    private Context mContext;
    
    public HomeScreenAdapter(Context c) 
    {
        mContext = c;
    }

    /**
     * The final mThumbIds entry is only a fallback icon for position 0, so the grid has 5 - 1 = 4
     * cells, positions 0 to 3.
     */
    public int getCount()
    {
        return mThumbIds.length-1;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int arg0) {
	return null;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int arg0) {
	return 0;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
	// A fresh layout is built on every call and convertView is ignored, so position 0 rereads the
	// Now Playing data each time it is drawn.
	LinearLayout ll = new LinearLayout(mContext);
	ll.setOrientation(LinearLayout.VERTICAL);
	WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
	// Sizes follow the display: on an 800 by 480 screen a cell is at least 200 high and 240 wide,
	// its icon at most 160 high, and the label's top margin 800/30 = 26.
	ll.setMinimumHeight(wm.getDefaultDisplay().getHeight()/4);
	ll.setMinimumWidth(wm.getDefaultDisplay().getWidth()/2);
	ImageView imageView = new ImageView(mContext);
	imageView.setAdjustViewBounds(true);
	imageView.setMaxHeight(wm.getDefaultDisplay().getHeight()/5);
	imageView.setId(LISTEN_IMG_ID);
	if(position == 0)
	{
		//Check the Now Playing table, if any content in has the station playing
		//or has history if not, set the drawable accordingly.
		Vector <String> np_station;
		np_station = DbStoreWrapper.retrieveNowPlayingInfo();
		if(np_station != null && np_station.size() > 0)
		{
			imageView.setImageResource(mThumbIds[position]);
		}
		else 
		{
			// position+4 is index 4, the listenoff icon, used when the Now Playing result is null
			// or empty.
			imageView.setImageResource(mThumbIds[position+4]);
		}
	}
	else
	{
		imageView.setImageResource(mThumbIds[position]);
	}
	
	TextView textView = new TextView(mContext);
	LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	sparams.gravity = Gravity.CENTER_HORIZONTAL;
	sparams.topMargin = wm.getDefaultDisplay().getHeight()/30;
	textView.setLayoutParams(sparams);
	textView.setTextColor(Color.rgb(255, 255, 255));
	switch(position)
	{
	case 0:
	{
		textView.setText(mContext.getString(R.string.listen));
		break;
	}
	case 1:
	{
		textView.setText(mContext.getString(R.string.discover));
		break;
	}
	case 2:
	{
		textView.setText(mContext.getString(R.string.favorites));
		break;
	}
	case 3:
	{
		textView.setText(mContext.getString(R.string.settings));
		break;
	}
	case 4:
	{
		break;
	}
	}
	// Adding at index 0 then 1 stacks the label above the icon.
	ll.addView(textView, 0);
	ll.addView(imageView, 1);
	return ll;
    }

}
