/*
 * A SAX handler that builds UpdateObjects from an update XML. Each update element starts a new
 * object, and its type attribute decides whether, at its end, the object becomes mainUpdate or is
 * appended to componentUpdateList. Text of the recognised child elements is parsed into the
 * matching field. isParseComplete turns true only once the closing updates element has been seen.
 */
package ph.com.calmebex.updater;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateXMLHandler extends DefaultHandler {

	/**
	 * One constant per recognised child element; other children leave currentElement null, so
	 * their text is ignored.
	 */
	private enum Element {
		NAME, VERSION, PACKAGENAME, BASELINEVERSION, URL, FILESIZE, PHOTOURL, 
		DESCRIPTION, DISABLE, CHECKSUM, WHITELISTED,
	};

	private boolean mParseComplete = false;
	private boolean inUpdateElement = false;
	private boolean updateTypeMain = false;
	private Element currentElement = null;
	private Element inCharacterElement = null;
	private String entry;

	/**
	 * If several main updates appear, the last one wins.
	 */
	private UpdateObject mainUpdate = null;
	private ArrayList<UpdateObject> componentUpdateList = null;
	private UpdateObject currentUpdate = null;

	public UpdateXMLHandler() {
		componentUpdateList = new ArrayList<UpdateObject>();
	}

	public ArrayList<UpdateObject> getComponentUpdateList() {
		return componentUpdateList;
	}

	public UpdateObject getMainUpdate(){
		return mainUpdate;
	}

	public boolean isParseComplete() {
		return mParseComplete;
	}

	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {

		// Matching uses localName, so the parser must report local names.
		if (localName.equals(UpdateObject.TAG_UPDATE)) { //Start of an update
			currentUpdate = new UpdateObject();
			inUpdateElement = true;
			// The type attribute is compared with "main"; any other value makes the update
			// related.
			if (atts.getValue(UpdateObject.TAG_TYPE).equals(UpdateObject.TYPE_MAIN)) {
				updateTypeMain = true;
				currentUpdate.type = UpdateObject.TYPE_MAIN;
			}
			else {
				updateTypeMain = false;
				currentUpdate.type = UpdateObject.TYPE_RELATED;
			}
		}
		else {
			// Child elements outside an update element are ignored.
			if(inUpdateElement) {
				if (localName.equals(UpdateObject.TAG_NAME))
					currentElement = Element.NAME;
				else if (localName.equals(UpdateObject.TAG_VERSION))
					currentElement = Element.VERSION;
				else if (localName.equals(UpdateObject.TAG_PACKAGENAME))
					currentElement = Element.PACKAGENAME;
				else if (localName.equals(UpdateObject.TAG_BASELINEVERSION))
					currentElement = Element.BASELINEVERSION;
				else if (localName.equals(UpdateObject.TAG_URL))
					currentElement = Element.URL;
				else if (localName.equals(UpdateObject.TAG_FILESIZE))
					currentElement = Element.FILESIZE;	  
				else if (localName.equals(UpdateObject.TAG_PHOTOURL))
					currentElement = Element.PHOTOURL;
				else if (localName.equals(UpdateObject.TAG_DESCRIPTION))
					currentElement = Element.DESCRIPTION;
				else if (localName.equals(UpdateObject.TAG_DISABLE))
					currentElement = Element.DISABLE;
				else if (localName.equals(UpdateObject.TAG_CHECKSUM))
					currentElement = Element.CHECKSUM;
				else if (localName.equals(UpdateObject.TAG_WHITELISTED))
					currentElement = Element.WHITELISTED;
			}
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equals(UpdateObject.TAG_UPDATES)) {
			mParseComplete = true;
		}

		// Clearing this at every closing tag makes characters skip text between elements, such as
		// whitespace after a closing tag.
		currentElement = null;

		if (localName.equals(UpdateObject.TAG_UPDATE)) {
			if (updateTypeMain)
				mainUpdate = currentUpdate;
			else
				componentUpdateList.add(currentUpdate);
			inUpdateElement = false;
			updateTypeMain = false;
			currentUpdate = null;
			// Reset so that the next update's first text chunk starts a new entry.
			inCharacterElement = null;
		}	 
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inUpdateElement && currentElement != null) {
			// Text of one element may arrive in several chunks
			if ((inCharacterElement != null) && (inCharacterElement == currentElement)) {
				entry = entry.concat(new String(ch, start, length));
			}
			else {
				inCharacterElement = currentElement;
				entry = new String(ch, start, length);	
			}

			switch (currentElement) {

			case NAME:
				currentUpdate.name = entry;
				break;

			case VERSION:
				// A NumberFormatException from non-numeric text propagates out of the handler.
				currentUpdate.versionCode = Integer.parseInt(entry);
				break;

			case PACKAGENAME:
				currentUpdate.package_name = entry;
				break;

			case BASELINEVERSION:
				currentUpdate.baseline_version = Integer.parseInt(entry);
				break;

			case URL:
				currentUpdate.url = entry;
				Log.d("XMLHandler", entry);
				break;

			case FILESIZE:
				currentUpdate.filesize = Long.parseLong(entry);
				break;

			case PHOTOURL:
				currentUpdate.photoURL = entry;
				break;

			case DESCRIPTION:
				currentUpdate.description = entry;
				break;

			case DISABLE:
				// parseBoolean gives true only for "true", ignoring case; any other text gives
				// false.
				currentUpdate.disableCurrentVersion = Boolean.parseBoolean(entry);
				break;

			case CHECKSUM:
				currentUpdate.checksum = entry;
				break;

			case WHITELISTED:
				// Only the number 1 marks the update as whitelisted; other numbers give false, and
				// non-numeric text throws.
				currentUpdate.isWhitelisted = (Integer.parseInt(entry) == 1) ? true : false;
				break;
			}
		}
	}


}
