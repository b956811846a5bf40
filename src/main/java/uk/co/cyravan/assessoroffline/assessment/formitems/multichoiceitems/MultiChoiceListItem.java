/*
 * Pairs one MultiFieldDataItem with a selected flag so the choice dialog can carry its rows as a
 * Serializable list and toggle them in place.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems;

import android.util.Log;

import java.io.Serializable;

import uk.co.cyravan.assessoroffline.assessment.formlog.MultiFieldDataItem;

/**
 * Class which controls the individual multichoice list items
 */
public class MultiChoiceListItem implements Serializable {

	private static final long serialVersionUID = -860743712281589318L;
	private MultiFieldDataItem item;
	private boolean isSelected = false;
	
	public MultiChoiceListItem(MultiFieldDataItem item, boolean isSelected) {
		this.item = item;
		this.isSelected = isSelected;
	}
	
	/**
	 * Shallow copy: both objects then share the same MultiFieldDataItem.
	 */
	public MultiChoiceListItem(MultiChoiceListItem copy) {
		item = copy.item;
		isSelected = copy.isSelected;
	}
	
	/**
	 * The flag takes part in both hashCode and equals, so toggling an item changes its hash and it
	 * stops matching a copy taken before. 1231 and 1237 are the values Boolean.hashCode gives for
	 * true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isSelected ? 1231 : 1237);
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MultiChoiceListItem other = (MultiChoiceListItem) obj;
		if (isSelected != other.isSelected)
			return false;
		if (item == null) {
			if (other.item != null)
				return false;
		} else if (!item.equals(other.item))
			return false;
		return true;
	}
	
	public MultiFieldDataItem getItem() {
		return item;
	}

	public String getItemName()	{
		return item.value;
	}
	
	public String getItemKey() {
		return item.key;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	public void select() {
		isSelected = true;
	}

	public void deselect() {
		isSelected = false;
	}

	/**
	 * Called once per matching tap by the dialog; two calls restore the original state.
	 */
	public void clicked() {
		if(isSelected == true)
			isSelected = false;
		else
			isSelected = true;
		
		System.out.println("MultiChoiceListItem isSelected = " + isSelected);

		Log.i("MultiChoiceListItem", "isSelected = " + isSelected);
	}

}
