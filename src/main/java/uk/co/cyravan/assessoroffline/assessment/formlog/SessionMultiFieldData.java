/*
 * Holds one field identifier with its list of key/value items. Membership of a key and a copy of
 * the items can be taken from it.
 */
package uk.co.cyravan.assessoroffline.assessment.formlog;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class SessionMultiFieldData {
	
	public String DataID = "";
	public List<MultiFieldDataItem> Data = new LinkedList<MultiFieldDataItem>();

	/**
	 * Data must be non-null, since its size is logged straight away; the list is stored by
	 * reference, not copied.
	 */
	public SessionMultiFieldData(String DataID, List<MultiFieldDataItem> Data)
	{
		this.DataID = DataID;
		this.Data  =Data;
		Log.i("SessionMultiFieldData", "Data Size: " + Data.size());
	}
	
	/**
	 * Linear scan over the items comparing keys with equals; returns false for an empty list.
	 */
	public boolean checkIfSelected( String key ) {
		
		for( MultiFieldDataItem item: this.Data ) {
			if( item.key.equals(key) )
				return true;
		}

		return false;
	}
	
	/**
	 * Builds a new list with new item objects and new String copies of each key and value, so
	 * edits to the copy leave this object's items unchanged.
	 */
	public List<MultiFieldDataItem> cloneData() {
		
		List<MultiFieldDataItem> clonedData = new LinkedList<MultiFieldDataItem>();
		for( MultiFieldDataItem item: this.Data ) {
			clonedData.add( new MultiFieldDataItem(new String(item.key), new String(item.value)) );
		}
		return clonedData;
	}

}
