/*
 * A named, indexed middle group that also records the index of its main group.
 */
package de.evbelor.components.addressfield.esfdata;

public class MiddleGroup extends ESFGroup
{
	public int main;

	public MiddleGroup(String name, int main, int index)
	{
		super(name, index);
		this.main = main;
	}
}
