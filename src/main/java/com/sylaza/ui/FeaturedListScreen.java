/*
 * Shows a drill-down list of featured radio items fetched through RadioApi, with each page kept on
 * a static stack. A response is cloned onto the stack and copied into the adapter. Tapping a
 * four-entry item requests its sub-list, and Back pops one page. A six-entry item is a station
 * whose details go to NowPlaying. A progress dialog is shown before a request and removed when the
 * adapter is notified, on error, or when a menu item is chosen. Because the stack is static it
 * outlives the activity, so onCreate fetches the root list "0" only when the stack is empty.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.api.RadioApi;
import com.sylaza.interfaces.IRadioApi;
import com.sylaza.media.MediaStreamer;
import com.sylaza.utility.RadioApiDefinitions;

import java.util.ArrayList;
import java.util.HashMap;

public class FeaturedListScreen extends Activity implements IRadioApi {

	private FeaturedAdapter mCustAdapt = null;
	private RadioApi mRadioApi = null;
	/**
	 * Stack of fetched pages, each a shallow clone of a response list; the last entry is the page
	 * the adapter is showing.
	 */
	private static ArrayList<ArrayList<HashMap<String, String>>> mPrevArray = new ArrayList<ArrayList<HashMap<String, String>>>();
	private static final int SHOWPROGRESS_ID = 0;
	private static final int DISCOVER_ID = Menu.FIRST;
	private static final int FAVORITES_ID = Menu.FIRST + 1;
	private static final int SETTINGS_ID = Menu.FIRST + 2;
	
	//Event Handlers
	private Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);	
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.featuredlist);
		setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, R.drawable.icon);

		ListView ml = (ListView) findViewById(R.id.ListView01);
		mCustAdapt = new FeaturedAdapter();
		ml.setAdapter(mCustAdapt);
		ml.setOnItemClickListener(mItemListener);
		
		//Radio API setup
		mRadioApi = new RadioApi(this, this);
		
		// Nothing cached means a fresh start, so fetch the root list; otherwise redisplay the top
		// page without a network request.
		if(mPrevArray.size() <= 0)
		{
			showDialog(SHOWPROGRESS_ID);
			mRadioApi.getFeaturedList("0");
		}
		else
			mCustAdapt.setItemArray(mPrevArray.get(mPrevArray.size() - 1));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		try {
			menu.add(0, DISCOVER_ID, 0, R.string.discover).setIcon(android.R.drawable.ic_menu_search);
			menu.add(0, FAVORITES_ID, 0, R.string.favorites).setIcon(R.drawable.favoritesicon);
			menu.add(0, SETTINGS_ID, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_manage);
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu choice drops a pending progress dialog first, so it cannot stay on screen over
		// the next activity.
		removeDialog(SHOWPROGRESS_ID);
		try {
			switch (item.getItemId()) {
			    case DISCOVER_ID:
				{
					Intent myIntent = new Intent(this, SearchScreen.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
			        // Clearing before finishing makes the next creation start again from the root
			        // list; the Settings branch keeps the stack so returning resumes the same
			        // page.
			        mPrevArray.clear();
			        this.finish();
					return true;
				}
			    case FAVORITES_ID:
				{
			    	CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
			    	CustomListScreen.setLabel(getString(R.string.favorites));
			    	Intent myIntent = new Intent(this, CustomListScreen.class);
			    	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
			        mPrevArray.clear();
			        this.finish();
					return true;
				}
			    case SETTINGS_ID:
			    {
			    	Intent myIntent = new Intent(this, SettingsScreen.class);
			    	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
					return true;
			    }
			}
		} catch (Exception e) {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
					// With pages to go back to, show the previous page and pop the top one: size 3
					// shows index 1 and removes index 2, leaving 2. The dialog shown here is
					// removed again by setItemArray's notify. At size 0 or 1 the stack is cleared
					// and Back behaves normally.
					int size = mPrevArray.size();
					if (size > 1) {
						showDialog(SHOWPROGRESS_ID);
						mCustAdapt.setItemArray(mPrevArray.get(size - 2));
						mPrevArray.remove(size - 1);
						return true;
					} else {
						mPrevArray.clear();
						return super.onKeyDown(keyCode, event);
					}

		}
		return super.onKeyDown(keyCode, event);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SHOWPROGRESS_ID: {
			dialog = new ProgressDialog(this);
			ProgressDialog pbar = ((ProgressDialog) dialog);
			pbar.setMessage(getString(R.string.pleasewait));
			pbar.setIndeterminate(true);
			pbar.setCancelable(true);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Results may arrive off the UI thread, so the dialog removal is posted to the Handler created
	 * with this activity.
	 */
	public void onError(String resp)
	{
		/*Destroy progress dialog created while calling API*/
		mHandler.post(new Runnable() {
			public void run() {
				removeDialog(SHOWPROGRESS_ID);
			} });
	}
	
	public void onResponse(String resp, String headers)
	{
		
	}
	
	public void onResponse(final ArrayList<HashMap<String, String>> resp, String headers)
	{
			
		// A non-empty response becomes a new page; a null or empty one removes the dialog and
		// shows a toast instead.
		if (resp != null && resp.size() > 0) {
			mHandler.post(new Runnable() {
				public void run() {
					// A clone is stored so the stack entry is a separate list object from the one
					// passed to the adapter.
					mPrevArray.add((ArrayList<HashMap<String, String>>)resp.clone());
					mCustAdapt.setItemArray(resp);
				} });
		}
		else
		{
			onError("");
			mHandler.post(new Runnable() {
				public void run() {
					MakeToast(getString(R.string.emptylist));
				} });
		}
	}
	
	private void MakeToast(String pText)
	{
		Toast.makeText(this, pText, Toast.LENGTH_LONG).show();
	}
	
	class FeaturedAdapter extends BaseAdapter {

		/**
		 * The adapter owns this list and setItemArray only replaces its contents, so pages held on
		 * the stack are never changed through it.
		 */
		ArrayList<HashMap<String, String>> mItemArray = null;

		public FeaturedAdapter() {
			mItemArray = new ArrayList<HashMap<String, String>>();
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			removeDialog(SHOWPROGRESS_ID);
		}

		public void setItemArray(ArrayList<HashMap<String, String>> items) {
			mItemArray.clear();
			mItemArray.addAll(items);
			notifyDataSetChanged();
		}
		
		public ArrayList<HashMap<String, String>> getItemArray() {
			return mItemArray;
		}

		public int getCount() {
			return mItemArray.size();
		}

		public Object getItem(int i) {
			return mItemArray.get(i);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row layout is chosen by how many entries the item map has: 4 gives a two-line row
		 * with an optional image, 6 gives a three-line station row with bitrate.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			LinearLayout ll = null;

			HashMap<String, String> item = mItemArray.get(position);
			int itemcount = item.size();

			LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			switch (itemcount) {
			case 4: {
				v = vi.inflate(R.layout.doubleline, null);
				ll = (LinearLayout) v;
				String imgurl = item.get("image");
				if (imgurl != null && imgurl.length() > 0) {
					WebView Wv = (WebView) ll.findViewById(R.id.WebView01);
					Wv.setBackgroundColor(0);
					// The URL is HTML-encoded before going into the src attribute, so quotes or
					// angle brackets in it cannot break out of the tag.
					String imghtml = "<img style='margin-left: -8px; margin-top: -8px; height: 32px; width: 32px' src='"
							+ TextUtils.htmlEncode(imgurl) + "' \\>";
					Wv.loadData(imghtml, "text/html", "utf-8");
					Wv.setFocusable(false);
				}
				else {
					// Without an image the WebView is removed and the text block gets a 15 left
					// margin instead.
					LinearLayout dl = (LinearLayout)ll.findViewById(R.id.doublelineID);
					LinearLayout.LayoutParams layparam = (LinearLayout.LayoutParams)dl.getLayoutParams();
					layparam.leftMargin = 15;
					ll.removeView(ll.findViewById(R.id.WebView01));
				}
				
				TextView TV1 = (TextView) ll.findViewById(R.id.TextView01);
				TV1.setText(item.get("name"));
				TV1.setHorizontalFadingEdgeEnabled(true);
				TV1.setFadingEdgeLength(50);
				
				TextView TV2 = (TextView) ll.findViewById(R.id.TextView02);
				TV2.setText(item.get("info"));
				TV2.setHorizontalFadingEdgeEnabled(true);
				TV2.setFadingEdgeLength(50);
				//Remove marquee and allow multiple lines
				TV2.setEllipsize(null);
				TV2.setSingleLine(false);
				
				break;
			}
			case 6: {
				v = vi.inflate(R.layout.tripleline, null);
				ll = (LinearLayout) v;
				TextView TV1 = (TextView) ll.findViewById(R.id.TextView01);
				TV1.setText(item.get("name"));
				TV1.setHorizontalFadingEdgeEnabled(true);
				TV1.setFadingEdgeLength(50);
				TextView TV2 = (TextView) ll.findViewById(R.id.TextView02);
				// The "br" value is shown as a bitrate, e.g. "128" becomes "128 kbps".
				TV2.setText(item.get("br") + " kbps");
				TV2.setHorizontalFadingEdgeEnabled(true);
				TV2.setFadingEdgeLength(50);
				TextView TV3 = (TextView) ll.findViewById(R.id.TextView03);
				TV3.setText(item.get("info"));
				TV3.setHorizontalFadingEdgeEnabled(true);
				TV3.setFadingEdgeLength(50);
				break;
			}
			}
			return v;
		}
	}
	
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			HashMap<String, String> item = mCustAdapt
					.getItemArray().get(position);
			// Clicks use the same size rule as getView: 4 requests the item's sub-list by its
			// "id", and the response then pushes a new page; 6 opens NowPlaying only when
			// MediaStreamer reports it is prepared, otherwise it shows an alert toast.
			switch (item.size()) {
			case 4://Featured item
				mRadioApi.getFeaturedList(item.get("id"));
				break;

			case 6://Station item
				if (MediaStreamer.isUmecPrepared() == true)
				{
					NowPlaying.setStationParams(item.get("url"), item.get("name"),item.get("br"), "0", item.get("id"), RadioApiDefinitions.ADD_OR_FAV.E_FEATURED);
					Intent myIntent = new Intent(FeaturedListScreen.this,NowPlaying.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
				}
				else
				{
					MakeToast(getString(R.string.umecAlert));
				}
			}

		}

	};
}
