package de.evbelor.components.addressfield.esfdata;

/**
 * A named main or middle group. The tree shows its title.
 */
public class ESFGroup
{
	public String title;

	public int index;

	public ESFGroup(String title, int index)
	{
		this.title = title;
		this.index = index;
	}

	public String toString()
	{
		return title;
	}
}
