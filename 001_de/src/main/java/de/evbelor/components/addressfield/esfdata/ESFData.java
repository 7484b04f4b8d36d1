/*
 * Keeps one ESF data set: a title, a fixed array of 32 main groups, and a flat list of elements.
 * Group views are not stored but worked out on each call, by scanning that list for matching main
 * and middle numbers in each element's address and sorting the hits by address. Mutators either
 * fire a specific event, or with fire=false leave it to the caller to fire one fireDataChanged
 * after a batch. clear always fires that bulk event.
 */
package de.evbelor.components.addressfield.esfdata;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The ESF data: a title, the 32 main groups (each with its eight middle groups) and the group
 * addresses. It is the root of the tree table; listeners hear of every change that is fired.
 */
public class ESFData
{
	/**
	 * Indexed by main group number 0 to 31. The MainGroup objects are created once in the
	 * constructor and afterwards only renamed, so references to them stay valid across clear.
	 */
	public MainGroup[] mainGroup = new MainGroup[32];

	private String title = "";
	/**
	 * Kept in insertion order, unsorted. addElement does not check whether an address is already
	 * taken, so callers test addressExists first.
	 */
	private ArrayList<ESFElement> elements = new ArrayList<ESFElement>();
	private ArrayList<EsfDataListener> listeners = new ArrayList<EsfDataListener>();

	public ESFData()
	{
		for (int i = 0; i < mainGroup.length; i++)
		{
			mainGroup[i] = new MainGroup("Maingroup " + i, i);
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Removes all addresses and resets the title and group names.
	 */
	public void clear()
	{
		title = "";
		elements.clear();
		for (int i = 0; i < mainGroup.length; i++)
		{
			mainGroup[i].title = "Maingroup " + i;
			for (int j = 0; j < mainGroup[i].middleGroup.length; j++)
			{
				mainGroup[i].middleGroup[j].title = "Middlegroup " + j;
			}
		}
		// A single bulk event, since no per-element removal events are sent for the cleared list.
		fireDataChanged();
	}

	public void addElement(ESFElement element, boolean fire)
	{
		elements.add(element);
		// With fire=false no event is sent, so a caller adding many elements can fire once at the
		// end.
		if (fire)
			fireElementAdded(element);
	}

	public void removeElement(ESFElement element)
	{
		elements.remove(element);
		// The removal event is fired even when the element was not in the list.
		fireElementRemoved(element);
	}

	public int getElementCount()
	{
		return elements.size();
	}

	/**
	 * A copy of the element list.
	 */
	public ArrayList<ESFElement> getElements()
	{
		// Because this is a copy, the caller can iterate over it while elements are added to or
		// removed from this data.
		return new ArrayList<ESFElement>(elements);
	}

	public ESFElement getElementByAddress(int address)
	{
		for (ESFElement element : elements)
		{
			// A linear search that returns the first match. Elements without an address are
			// skipped, so they can never be found by address.
			if (element.getAddress() != null && element.getAddress().getIntAddress() == address)
				return element;
		}
		return null;
	}

	public boolean addressExists(int address)
	{
		return getElementByAddress(address) != null;
	}

	/**
	 * The elements of a main group, sorted by address.
	 */
	public ESFElement[] getElementsInGroup(int main)
	{
		ArrayList<ESFElement> result = new ArrayList<ESFElement>();
		for (ESFElement element : elements)
		{
			// The address is read without a null check, so every element must have an address
			// before group queries run.
			if (element.getAddress().getMain() == main)
				result.add(element);
		}
		// Sorting uses ESFElement.compareTo, which compares addresses.
		Collections.sort(result);
		return result.toArray(new ESFElement[result.size()]);
	}

	/**
	 * The elements of a middle group, sorted by address.
	 */
	public ESFElement[] getElementsInGroup(int main, int middle)
	{
		ArrayList<ESFElement> result = new ArrayList<ESFElement>();
		for (ESFElement element : elements)
		{
			if (element.getAddress().getMain() == main && element.getAddress().getMiddle() == middle)
				result.add(element);
		}
		Collections.sort(result);
		return result.toArray(new ESFElement[result.size()]);
	}

	/**
	 * The main groups that hold at least one address.
	 */
	public MainGroup[] getFilledMainGroups()
	{
		ArrayList<MainGroup> result = new ArrayList<MainGroup>();
		for (int i = 0; i < mainGroup.length; i++)
		{
			// Each test rescans and sorts the whole element list, so one call costs 32 full scans.
			if (getElementsInGroup(i).length > 0)
				result.add(mainGroup[i]);
		}
		return result.toArray(new MainGroup[result.size()]);
	}

	/**
	 * The middle groups of a main group that hold at least one address.
	 */
	public MiddleGroup[] getFilledMiddleGroups(int main)
	{
		ArrayList<MiddleGroup> result = new ArrayList<MiddleGroup>();
		// main must be 0 to 31, or the array access throws.
		for (int i = 0; i < mainGroup[main].middleGroup.length; i++)
		{
			if (getElementsInGroup(main, i).length > 0)
				result.add(mainGroup[main].middleGroup[i]);
		}
		return result.toArray(new MiddleGroup[result.size()]);
	}

	public String getMainName(int main)
	{
		return mainGroup[main].title;
	}

	public String getMainName(ESFElement element)
	{
		return getMainName(element.getAddress().getMain());
	}

	public String getMiddleName(int main, int middle)
	{
		return mainGroup[main].middleGroup[middle].title;
	}

	public String getMiddleName(ESFElement element)
	{
		return getMiddleName(element.getAddress().getMain(), element.getAddress().getMiddle());
	}

	public void setMainName(int main, String name, boolean fire)
	{
		// A batch caller passes fire=false and later calls fireDataChanged itself, as the merge
		// panel does.
		mainGroup[main].title = name;
		if (fire)
			fireMainGroupChanged(mainGroup[main]);
	}

	public void setMainName(ESFElement element, String name, boolean fire)
	{
		setMainName(element.getAddress().getMain(), name, fire);
	}

	public void setMiddleName(int main, int middle, String name, boolean fire)
	{
		mainGroup[main].middleGroup[middle].title = name;
		if (fire)
			fireMiddleGroupChanged(mainGroup[main].middleGroup[middle]);
	}

	public void setMiddleName(ESFElement element, String name, boolean fire)
	{
		setMiddleName(element.getAddress().getMain(), element.getAddress().getMiddle(), name, fire);
	}

	public void addEsfDataListener(EsfDataListener listener)
	{
		listeners.add(listener);
	}

	public void fireDataChanged()
	{
		// Listeners are called on a snapshot of the list, so a listener that registers another
		// during the event does not break the loop; the new listener only hears later events.
		for (EsfDataListener listener : new ArrayList<EsfDataListener>(listeners))
			listener.esfDataChanged();
	}

	public void fireElementAdded(ESFElement element)
	{
		for (EsfDataListener listener : new ArrayList<EsfDataListener>(listeners))
			listener.esfElementAdded(element);
	}

	public void fireElementChanged(ESFElement element)
	{
		for (EsfDataListener listener : new ArrayList<EsfDataListener>(listeners))
			listener.esfElementChanged(element);
	}

	public void fireElementRemoved(ESFElement element)
	{
		for (EsfDataListener listener : new ArrayList<EsfDataListener>(listeners))
			listener.esfElementRemoved(element);
	}

	public void fireMainGroupChanged(MainGroup group)
	{
		for (EsfDataListener listener : new ArrayList<EsfDataListener>(listeners))
			listener.esfMainGroupChanged(group);
	}

	public void fireMiddleGroupChanged(MiddleGroup group)
	{
		for (EsfDataListener listener : new ArrayList<EsfDataListener>(listeners))
			listener.esfMiddleGroupChanged(group);
	}
}
