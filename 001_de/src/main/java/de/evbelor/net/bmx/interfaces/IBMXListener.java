/*
 * Callbacks a client implements to learn of socket connection changes and online failures. They
 * also deliver system and automation-profile data, results of adding, deleting and storing
 * automation items, address-table load progress, received telegrams, configuration, crypto and
 * trace lists, and astro-function values. It extends EventListener, a marker interface with no
 * methods, so implementers need only these callbacks.
 */
package de.evbelor.net.bmx.interfaces;

import de.evbelor.net.bmx.BMXTelegram;
import de.evbelor.net.bmx.jobs.BMXBasicJobData;
import de.evbelor.net.bmx.jobs.BMXJobData;
import de.evbelor.net.bmx.jobs.LibID;

import java.util.EventListener;

public interface IBMXListener extends EventListener {

	abstract void socketDisconnectionFailed(Exception e);

	abstract void socketConnectionInterrupted();

	abstract void socketConnectionLost();

	abstract void socketReconnecting();

	abstract void socketConnectionEstablished();

	abstract void onlineFailed(Exception e);

	abstract void getSystem(int systemMode, String version);

	abstract void getAutoPossibility(LibID profileID, String version);

	abstract void getAutoListe(BMXBasicJobData data);

	abstract void getAutoItem(BMXJobData data);

	abstract void addAutoItem(byte[] id, String name);

	abstract void deleteAutoItem(byte[] id, String name);

	abstract void storeAutoItem(byte[] id, String name);

	abstract void changeAutoItem();

	abstract void addressTableCompleted();

	abstract void addressTableStatus(int curPercent, int len);

	abstract void getTelegram(BMXTelegram telegram);

	abstract void setConfig(byte[] list, int num);

	abstract void getCrypto(byte[] list);

	abstract void getTraceListeFiltered(short mode, BMXTelegram telegram);

	abstract void getTraceListe(BMXTelegram telegram);

	abstract void rapData(int num);

	abstract void getAstroFunc(short tag, int val, String txt);
}
