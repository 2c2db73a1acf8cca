package com.sylaza.parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * @ParseHandler.java This is the handler for xml file parsing.
 * 
 */

public class ParseHandler extends DefaultHandler {

	// this tells which group tag it belongs to.
	private String mtag_name = null;

	// this holds the data inside the tag.
	private String mtag_value = "";

	// this is group tag for global tags.
	private boolean m_bGlobal = false;

	// this is Rating tag.
	private boolean m_bRating = false;

	// this is search term.
	private boolean m_bSearch = false;

	// this is used for tracking the add_station link.
	private boolean m_baddStation = false;

	// this is tag to track for the Track tags.
	private boolean m_btag = false;

	// this will have the ultimate data in set of tags.
	private HashMap<String, String> iMap = null;

	// returned list.
	private ArrayList<HashMap<String, String>> mlist;

	// variable to track the Artist tags.
	private String mArtistTags;

	// variable to track the Rates count.
	private int mRateCount;

	public ArrayList<HashMap<String, String>> getParsedData() {
		return mlist;
	}

	// When the parsing starts.
	@Override
	public void startDocument() throws SAXException {

		mlist = new ArrayList<HashMap<String, String>>();

		mArtistTags = "";
		mRateCount = 0;

	}

	// when the parsing ends.
	@Override
	public void endDocument() throws SAXException {
	}

	// when a new tag is found.
	@Override
	public void startElement(String uri, String loc_name, String name,
			Attributes atts) throws SAXException {

		// tags as attributes.
		if ((loc_name.equals("dir") && atts.getLength() > 0)
				|| (loc_name.equals("station") && atts.getLength() > 0)) {

			// Clear off group info.
			iMap = new HashMap<String, String>();
			
			for (int i = 0; i < atts.getLength(); i++) {
				iMap.put(atts.getLocalName(i), atts.getValue(i));
			}
			return;
		}

		// other than Genere stations.
		if ((loc_name.equals("stations") || loc_name.equals("dirs"))
				&& m_bGlobal) {
			m_bGlobal = false;
			iMap = null;
		}

		// Add station links, created a different tag for that.
		if (loc_name.equals("add_user_station")
				|| (m_baddStation && loc_name.equals("stationid"))) {
			if (iMap == null)
				iMap = new HashMap<String, String>();

			m_baddStation = true;
			mtag_name = loc_name;
			return;
		}

		// global tags.
		if (loc_name.equals("search") || loc_name.equals("station")
				|| (loc_name.equals("genre") && !m_bSearch)
				|| loc_name.equals("country") || loc_name.equals("artistinfo")
				|| loc_name.equals("login") || loc_name.equals("result")
				|| loc_name.equals("delete_favorite")
				|| loc_name.equals("favorites") || loc_name.equals("get_lyrics")
				|| loc_name.equals("response")|| loc_name.equals("sylaza")) {

			if (!(loc_name.equals("genre")|| loc_name.equals("sylaza")))
				m_bSearch = true;

			m_bGlobal = true;

			iMap = new HashMap<String, String>();

		}

		// If Global is already set.
		if (m_bGlobal) {

			if (loc_name.equals("rating")) {
				m_bRating = true;
				mtag_name = loc_name;
			} else if (loc_name.equals("tags")) {
				mtag_name = loc_name;
				m_btag = true;
			}

			// set the tag name, if it is a simple tag.
			if (!m_bRating && !m_btag) {
				mtag_name = loc_name;
			}
		}
	}

	// when closed an existing tag.
	@Override
	public void endElement(String URI, String loc_name, String qName)
			throws SAXException {

		// special case for add station.
		if (loc_name.equals("add_user_station")) {

			mtag_value = mtag_value.trim();

			// Removing the quotes from the data.
			if (mtag_value.indexOf("\"") == 0
					&& mtag_value.lastIndexOf("\"") == mtag_value.length() - 1) {
				if (!mtag_value.equals("\"")) {
					mtag_value = mtag_value.substring(1, mtag_value.length()-1);
				}
			}

			iMap.put(mtag_name, mtag_value);

			mtag_name = null;
			mtag_value = "";

			return;
		}
		if (m_baddStation && loc_name.equals("stationid")) {

			mtag_value = mtag_value.trim();
			if (mtag_value.indexOf("\"") == 0
					&& mtag_value.lastIndexOf("\"") == mtag_value.length() - 1) {
				if (!mtag_value.equals("\"")) {
					mtag_value = mtag_value.substring(1, mtag_value.length()-1);

				}
			}

			iMap.put(mtag_name, mtag_value);

			if (iMap != null) {
				mlist.add(iMap);
			}

			iMap = null;
			mtag_name = null;
			mtag_value = "";
			m_baddStation = false;
		}

		if (loc_name.equals("search") || loc_name.equals("station")
				|| (loc_name.equals("genre") && !m_bSearch)
				|| loc_name.equals("country") || loc_name.equals("artistinfo")
				|| loc_name.equals("login") || loc_name.equals("result")
				|| loc_name.equals("delete_favorite")
				|| loc_name.equals("favorites") || loc_name.equals("get_lyrics")
				|| loc_name.equals("response") || loc_name.equals("sylaza")
				|| loc_name.equals("dir")) {

			if ((loc_name.equals("country") || loc_name.equals("login")
					|| loc_name.equals("result")|| loc_name.equals("delete_favorite")
					|| loc_name.equals("favorites") || loc_name.equals("response"))|| loc_name.equals("sylaza") ) {
				if (m_bGlobal && mtag_name != null && mtag_value != "") {
					mtag_value = mtag_value.trim();

					if (mtag_value.indexOf("\"") == 0
							&& mtag_value.lastIndexOf("\"") == mtag_value
									.length() - 1) {
						if (!mtag_value.equals("\"")) {
							mtag_value = mtag_value.substring(1, mtag_value.length()-1);
						}
					}

					iMap.put(mtag_name, mtag_value);
					mtag_name = null;
					mtag_value = "";

				}
			}
			
			
			if(!(loc_name.equals("genre"))){
				m_bSearch = false;
			}
			
			if (iMap != null) {
				mlist.add(iMap);
			}

			m_bGlobal = false;
			iMap = null;
			mtag_name = null;
			mtag_value = "";
		}

		if (m_bGlobal && mtag_name != null && mtag_value != ""
				&& !loc_name.equals("value") && !loc_name.equals("tag")) {

			if (loc_name.equals("rating")) {
				m_bRating = false;
				mRateCount = 0;
			}

			else if (loc_name.equals("tags")) {
				m_btag = false;
				mArtistTags = "";
			}

			mtag_value = mtag_value.trim();
			if (mtag_value.indexOf("\"") == 0
					&& mtag_value.lastIndexOf("\"") == mtag_value.length() - 1) {
				if (!mtag_value.equals("\"")) {
					mtag_value = mtag_value.substring(1, mtag_value.length()-1);
				}
			}

			iMap.put(mtag_name, mtag_value);
			mtag_name = null;
			mtag_value = "";

			return;
		}

	}

	// the value of contents inside the tags.
	@Override
	public void characters(char[] ch, int start, int length) {
		if (m_bGlobal) {
			if (m_bRating) {
				String temp_star = new String(ch, start, length);
				if (temp_star.indexOf("1") != -1) {
					mRateCount++;
				}
				mtag_value = Integer.toString(mRateCount);
			} else {
				if (m_btag) {
					String temp_tag = new String(ch, start, length);
					mArtistTags += temp_tag+"\n";
					mtag_value = mArtistTags;
				} else {
					mtag_value += new String(ch, start, length);
				}
			}

			if (mtag_value.indexOf("\"") == 0
					&& mtag_value.lastIndexOf("\"") == mtag_value.length() - 1) {
				if (!mtag_value.equals("\"")) {
					mtag_value = mtag_value.substring(1, mtag_value.length()-1);
				}
			}
		} else {
			if (m_baddStation) {
				mtag_value += new String(ch, start, length);
			}
		}
	}

}
