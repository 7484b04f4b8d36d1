/*
 * A named main group that, on construction, creates eight middle groups with indices 0 to 7 and
 * default names "Middlegroup 0" to "Middlegroup 7". Each middle group records this group's index
 * as its main.
 */
package de.evbelor.components.addressfield.esfdata;

public class MainGroup extends ESFGroup
{
	public MiddleGroup[] middleGroup;

	public MainGroup(String name, int index)
	{
		super(name, index);
		middleGroup = new MiddleGroup[] { new MiddleGroup("Middlegroup 0", index, 0), new MiddleGroup("Middlegroup 1", index, 1),
				new MiddleGroup("Middlegroup 2", index, 2), new MiddleGroup("Middlegroup 3", index, 3), new MiddleGroup("Middlegroup 4", index, 4),
				new MiddleGroup("Middlegroup 5", index, 5), new MiddleGroup("Middlegroup 6", index, 6), new MiddleGroup("Middlegroup 7", index, 7) };
	}
}
