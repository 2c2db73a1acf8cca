/*
 * Renders the rows of CustomListScreen's static item array, which every method reads directly
 * instead of the list passed to the constructor. Each row's layout is chosen by how many keys its
 * map has: 6 gives a one-line station, 9 a three-line station with bitrate, listener count and
 * last track, 1 a country and 2 a genre. For country lists, the constructor builds fast-scroll
 * sections from first letters.
 */
package com.sylaza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sylaza.R;

import java.util.ArrayList;
import java.util.HashMap;

class CustomAdapter extends BaseAdapter implements SectionIndexer {

	/** Context */
	Context mContext;
	
	ArrayList<String> sections = new ArrayList<String>();
	HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	
	public boolean isCountryList=false;

	public CustomAdapter(Context c,ArrayList<HashMap<String, String>> list) {
		mContext = c;
		// A list counts as countries when its first row has a "country" key. An empty array gives
		// false, and no sections are built.
		isCountryList=(CustomListScreen.getItemArray().size() > 0 ? (CustomListScreen.getItemArray().get(0)).containsKey("country"):false);
		char[] ca = new char[1];
		if (isCountryList) {
			String alphabet; //store alphabates in this add those as sections in list 
			// Letters are added in order of first appearance, each only once. Example: Albania,
			// Austria, Brazil gives sections [A, B].
			for (int i = 0, length = CustomListScreen.getItemArray().size(); i < length; i++) 
			{
				ca[0]=(CustomListScreen.getItemArray().get(i)).get("country").charAt(0);
				alphabet = new String(ca);
				if(!sections.contains(alphabet))
				sections.add(alphabet);
			}
			// map each first letter to the first position it appears at
			String element;
			// The loop walks backwards, so the last put for each letter stores its smallest index.
			// For the example above that gives A to 0 and B to 2.
			for(int i=CustomListScreen.getItemArray().size()-1;i>=0;i--)
			{
				element = (CustomListScreen.getItemArray().get(i)).get("country");
				alphaIndexer.put(element.substring(0,1), i);
			}	
		}
	}

	public int getCount() {

		return CustomListScreen.getItemArray().size();
	}

	public Object getItem(int position) {

		return CustomListScreen.getItemArray().get(position);
	}

	public long getItemId(int position) {

		return 0;
	}

	// create a row view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated on every call; convertView is ignored.
		HashMap hmap = null;

		hmap = CustomListScreen.getItemArray().get(position);
		isCountryList= hmap.containsKey("country") ? true : false;

		LayoutInflater inflater;
		View v = null;

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (hmap != null) {
			// Maps with any other key count produce no view.
			switch (hmap.size()) {

			case 6: {
				v = inflater.inflate(R.layout.singleline, null);

				TextView TV1 = (TextView) v.findViewById(R.id.TextView01);
				TV1.setText((String) hmap.get("stationname"));
				TV1.setHorizontalFadingEdgeEnabled(true);
				TV1.setFadingEdgeLength(50);
			}
				break;
			case 9: {
				v = inflater.inflate(R.layout.tripleline, null);

				TextView TV1 = (TextView) v.findViewById(R.id.TextView01);
				TV1.setText((String) hmap.get("stationname"));
				TV1.setHorizontalFadingEdgeEnabled(true);
				TV1.setFadingEdgeLength(50);

				TextView TV2 = (TextView) v.findViewById(R.id.TextView02);
				// Example: bitrate 128 and lc 42 give "128kbps    42 " followed by the listeners
				// string.
				TV2.setText((String) hmap.get("bitrate") +"kbps    "+(String) hmap.get("lc")+" "+mContext.getString(R.string.listeners));
				TV2.setHorizontalFadingEdgeEnabled(true);
				TV2.setFadingEdgeLength(50);

				TextView TV3 = (TextView) v.findViewById(R.id.TextView03);
				TV3.setText(mContext.getString(R.string.lastplayed)+ " " +(String) hmap.get("ct"));
				TV3.setHorizontalFadingEdgeEnabled(true);
				TV3.setFadingEdgeLength(50);
			}
				break;
			case 1: {

				v = inflater.inflate(R.layout.singlelinenoimage, null);

				TextView TV1 = (TextView) v.findViewById(R.id.TextView01);
				TV1.setText((String) hmap.get("country"));
				TV1.setHorizontalFadingEdgeEnabled(true);
				TV1.setFadingEdgeLength(50);
			}
			
			break;
			case 2: {

				v = inflater.inflate(R.layout.singlelinenoimage, null);

				TextView TV1 = (TextView) v.findViewById(R.id.TextView01);
				TV1.setText((String) hmap.get("genrename"));
				TV1.setHorizontalFadingEdgeEnabled(true);
				TV1.setFadingEdgeLength(50);
			}
			
			break;
			default:
				break;
			}
		}
		return v;
	}
	
	//methods for fastscroll
	
	//get position from list corresponding supplied section
	public int getPositionForSection(int section)
	{
		// Turns a section index into its letter, then into the first row position that starts with
		// it.
		String letter = sections.get(section);
		return alphaIndexer.get(letter);
	}
	
	public int getSectionForPosition(int position) {
		// Always reports section 0, whatever the position.
		return 0;
	}

	public Object[] getSections() {
		return sections.toArray();
	}
}
