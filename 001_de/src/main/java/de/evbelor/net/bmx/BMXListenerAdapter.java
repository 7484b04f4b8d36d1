/*
 * Implements IBMXListener callbacks with empty bodies, so a listener can extend it and override
 * only the events it needs. Any callback left alone ignores its event and its arguments. Because
 * this is a concrete class, it has to cover every interface method, so a method added to
 * IBMXListener must be added here too.
 */
package de.evbelor.net.bmx;

import de.evbelor.net.bmx.interfaces.IBMXListener;
import de.evbelor.net.bmx.jobs.BMXBasicJobData;
import de.evbelor.net.bmx.jobs.BMXJobData;
import de.evbelor.net.bmx.jobs.LibID;

/**
 * Leere Implementierung von {@link IBMXListener}; Unterklassen überschreiben nur, was sie brauchen.
 */
public class BMXListenerAdapter implements IBMXListener {

	public void socketDisconnectionFailed(Exception e) {
	}

	public void socketConnectionInterrupted() {
	}

	public void socketConnectionLost() {
	}

	public void socketReconnecting() {
	}

	public void socketConnectionEstablished() {
	}

	public void onlineFailed(Exception e) {
	}

	public void getSystem(int systemMode, String version) {
	}

	public void getAutoPossibility(LibID profileID, String version) {
	}

	public void getAutoListe(BMXBasicJobData data) {
	}

	public void getAutoItem(BMXJobData data) {
	}

	public void addAutoItem(byte[] id, String name) {
	}

	public void deleteAutoItem(byte[] id, String name) {
	}

	public void storeAutoItem(byte[] id, String name) {
	}

	public void changeAutoItem() {
	}

	public void addressTableCompleted() {
	}

	public void addressTableStatus(int curPercent, int len) {
	}

	/**
	 * A subclass overrides this to receive each BMXTelegram; by default the telegram is dropped.
	 */
	public void getTelegram(BMXTelegram telegram) {
	}

	public void setConfig(byte[] list, int num) {
	}

	public void getCrypto(byte[] list) {
	}

	public void getTraceListeFiltered(short mode, BMXTelegram telegram) {
	}

	public void getTraceListe(BMXTelegram telegram) {
	}

	public void rapData(int num) {
	}

	public void getAstroFunc(short tag, int val, String txt) {
	}
}
