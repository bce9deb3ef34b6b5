/*
 * Reads qryAnagHL7.properties once from a settable root directory into a static Properties object
 * and answers key lookups from it through a lazily created singleton. setDefaultRootDirectory only
 * matters before the first getInstance, because later calls return the already loaded instance
 * without rereading the file.
 */
package it.dorraren.anagraficaHL7;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QryAnagHL7Properties {

	private static Properties properties;	
	private static QryAnagHL7Properties QRY_HL7_PROPERTIES;
	
	public static final String DEF_ROOT_DIRECTORY = "/home/appuser/applicazioni/sinssnt/qry_anagrafiche/";	
	public static final String DEF_VALIDATION = "no";
	public static final String DEF_DEBUG = "yes";
	public static final String KEY_VALIDATION = "schema_validation";
	public static final String KEY_XML_DEFAULT_NAMESPACE = "xml_default_namespace";
	public static final String KEY_DEBUG = "debug_mode";
	public static final String KEY_SENDER_ACK="debug_mode";
	public static String defaultRootDirectory = DEF_ROOT_DIRECTORY;

	private static Log LOGGER = LogFactory.getLog(QryAnagHL7Properties.class);	
	
	public static synchronized QryAnagHL7Properties getInstance() 
	{
		// If loading fails, the error is only logged and the instance is still kept, so
		// getInstance never retries.
		if ( QRY_HL7_PROPERTIES == null ) 
		{
			QRY_HL7_PROPERTIES = new QryAnagHL7Properties();
			try 
			{
				QRY_HL7_PROPERTIES.loadProperties();
			} 
			catch (Exception e) 
			{
				LOGGER.error("Failed properties loading: "+e);
			}
		}
		return QRY_HL7_PROPERTIES;
	}
	
	public void loadProperties() throws FileNotFoundException, IOException 
	{
		// An empty Properties is assigned before load, so a missing file makes lookups return null
		// or the default. The path is plain concatenation, so the directory needs a trailing
		// slash: /opt/conf gives /opt/confqryAnagHL7.properties.
		properties = new Properties();
		properties.load(new FileInputStream(defaultRootDirectory+"qryAnagHL7.properties"));
		LOGGER.debug("Properties loaded from: "+ defaultRootDirectory+ "qryAnagHL7.properties");
	}
	
	public static String getDefaultRootDirectory() {
		return defaultRootDirectory;
	}

	/** Imposta la directory da cui leggere il file qryAnagHL7.properties
	 * @param defaultRootDirectory
	 */
	public static void setDefaultRootDirectory(String defaultRootDirectory) {
		QryAnagHL7Properties.defaultRootDirectory = defaultRootDirectory;
	}	

	public String getProperty(String key, String defaultVal) {
		return properties.getProperty(key,defaultVal);
	}
	
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
	
}
