package de.pelravan.updatetool;

/**
 * Meldungen des UpdateControllers während eines Updates. Sie kommen aus dem Thread, der
 * startUpdate aufruft.
 */
public interface UpdateListener {
	public void updateConnecting();
	public void updateTransferring();
	public void updateUploadStarted(long max);
	public void updateUploadProgress(long count, long total);
	public void updateUploadFinished();
	public void updateRebooting();
	public void updateError(String error);
}
