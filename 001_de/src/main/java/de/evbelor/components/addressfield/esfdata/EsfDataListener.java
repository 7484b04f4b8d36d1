/*
 * Callbacks for changes to ESF data. ESFTreeTable registers one through addEsfDataListener and
 * reloads its model in every callback.
 */
package de.evbelor.components.addressfield.esfdata;

public interface EsfDataListener
{
	public abstract void esfDataChanged();

	public abstract void esfElementAdded(ESFElement element);

	public abstract void esfElementChanged(ESFElement element);

	public abstract void esfElementRemoved(ESFElement element);

	public abstract void esfMainGroupChanged(MainGroup mainGroup);

	public abstract void esfMiddleGroupChanged(MiddleGroup middleGroup);
}
