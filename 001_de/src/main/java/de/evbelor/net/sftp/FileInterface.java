package de.evbelor.net.sftp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;

public interface FileInterface {
	/**
	 * Prueft ob die gegebene Datei existiert.
	 * 
	 * @param path         Absoluter Pfad zur Datei
	 * @return             True wenn die Datei/ das Verzeichnis existiert, sonst false
	 * @throws NoRouteToHostException  Verbindung zum evbeLor hat sich verabschiedet oder kann nicht mehr hergestellt werden
	 */
	public boolean fileExists(String path) throws NoRouteToHostException;
	
	public boolean testConnection();	
	public void closeConnection();		
	public boolean sessionIsAlive();
	
	
	public InputStream readFromFile(String filename, boolean compressed) throws NoRouteToHostException;
	
	/**
	 * Kopiert eine Datei vom evbeLor in den uebergebenen OuputStream
	 * 
	 * @param sourceFile  Absoluter Pfad zur Datei
	 * @param destination OutputStream in den die Datei kopiert wird
	 * @return            true wenn die Datei erfolgreich kopiert wurde, sonst false
	 * @throws NoRouteToHostException  Verbindung zum evbeLor hat sich verabschiedet oder kann nicht mehr hergestellt werden
	 */
	public boolean copy(String sourceFile, OutputStream destination) throws NoRouteToHostException;
	
	public boolean copy(InputStream src, String dest) throws NoRouteToHostException;
	
	public void writeToFile(String finaldestinationpath, byte[] data) throws NoRouteToHostException;
	public void mkdirs(String directory) throws NoRouteToHostException;
	public boolean remove(String path) throws NoRouteToHostException;
	public boolean rename(String path, String newName, boolean isFile) throws NoRouteToHostException;
	
	/**
	 * Liefert die Eintraege eines Verzeichnisse inkl. Dateien und Unterverzeichnissen
	 * 
	 * @param dirname    Absoluter Pfad zum Verzeichnis
	 * @return	         Array mit den Verzeichniseintraegen
	 * @throws NoRouteToHostException  Verbindung zum evbeLor hat sich verabschiedet oder kann nicht mehr hergestellt werden
	 */
	public String[] getEntryList(String dirname) throws NoRouteToHostException;

	public String[] getFileList(String dirname) throws NoRouteToHostException;
	public String[] getDirectoryList(String dirname) throws NoRouteToHostException;
	
	// returns true wenn erfolgreich
	public boolean setGrpAndOwn(String filename, int new_group, int new_owner, boolean directory);
	public int     getGrp(String filename);
	public int     getOwn(String filename);
	public boolean setPermissions(String filename, int new_permission);
	public int     getPermissions(String filename);
}
