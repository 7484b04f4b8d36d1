package de.pelravan.updatetool;

/**
 * Leere Implementierung von UpdateListener, damit nur die benötigten Methoden überschrieben
 * werden müssen.
 */
public class UpdateListenerAdapter implements UpdateListener {
	public void updateConnecting() {}
	public void updateTransferring() {}
	public void updateUploadStarted(long max) {}
	public void updateUploadProgress(long count, long total) {}
	public void updateUploadFinished() {}
	public void updateRebooting() {}
	public void updateError(String error) {}
}
