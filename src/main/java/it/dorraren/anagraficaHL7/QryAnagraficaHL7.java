/*
 * Builds an HL7 QRY^A19 patient-search message as XML from a QueryFilter, wraps it in a SOAP
 * envelope and posts it over HTTP, returning the PatientResponse read from the reply.
 * cercaAnagrafica reloads both properties files on every call, clears the per-call instance fields
 * qrd8Data, qrd10Data and qryFilter, picks the search key, assembles the message and passes its
 * bytes to inviaRichiesta. The two date formatters are static and shared by all instances, so each
 * use is wrapped in a synchronized block on the formatter itself.
 */
package it.dorraren.anagraficaHL7;

import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryFilter;
import it.pisa.caribel.http.ConfigData;
import it.pisa.caribel.http.HttpClient;
import it.pisa.caribel.http.HttpClientFactory;
import it.pisa.caribel.http.HttpMessage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QryAnagraficaHL7 {

	private Properties propertiesWS;
	private Properties propertiesA19;
	// Logger 
	private static Log LOGGER = LogFactory.getLog(QryAnagraficaHL7.class);	
	/**
	 * SimpleDateFormat keeps internal state while formatting, which is why every use below locks
	 * on the instance; this pattern yields eight digits, year then month then day.
	 */
	public static final SimpleDateFormat dateFormatHL7 = new SimpleDateFormat("yyyyMMdd");	
	public static final SimpleDateFormat dateFormatTSHL7 = new SimpleDateFormat("yyyyMMddHHmm");
	/**
	 * Both properties files are resolved against this directory at each loadProperties call, so
	 * changing it takes effect on the next search.
	 */
	public static String defaultRootDirectory = "/home/appuser/applicazioni/sinssnt/qryAnagrafiche/";
	public static final String TAG_QRF = "<QRF>";
	public static final String TAG_QRF_4 = "<QRF.4>";
	public static final String TAG_QRF_5 = "<QRF.5>";
	public static final String TAG_CHIUSURA_QRF = "</QRF>";
	public static final String TAG_CHIUSURA_QRF_4 = "</QRF.4>";
	public static final String TAG_CHIUSURA_QRF_5 = "</QRF.5>";


	/**
	 * Templates whose placeholder is replaced with the escaped surname or given name, producing
	 * the XCN content of QRD.8.
	 */
	public String qrd8Cognome = "<XCN.2><FN.1>#COGNOME#</FN.1></XCN.2>";
	public String qrd8Nome = "<XCN.3>#NOME#</XCN.3>";
	public String qrd8Data = "";
	public String qrd10Data = "";

	public String qryFilter = "";	
	
	/**
	 * propertiesWS supplies the creator code and every setting with the "http." prefix used by
	 * inviaRichiesta.
	 */
	public void loadProperties() throws FileNotFoundException, IOException 
	{
		propertiesWS = new Properties();
		try (FileInputStream in = new FileInputStream(defaultRootDirectory+"confQryHL7.properties")) { propertiesWS.load(in); }
		propertiesA19 = new Properties();
		try (FileInputStream in = new FileInputStream(defaultRootDirectory+"msgAnagHL7.properties")) { propertiesA19.load(in); }
		LOGGER.debug("Properties loaded from: "+ defaultRootDirectory+ "confQryHL7.properties");
	}
	
	public PatientResponse cercaAnagrafica(QueryFilter qFilter) throws Exception
	{
		loadProperties();
		// Reset so a previous search's criteria cannot leak into this message through the shared
		// fields.
		qrd8Data = qrd10Data = qryFilter = "";
		
		StringBuffer sbuf = new StringBuffer();
		String tagQRD8 = "";
		
		Calendar calendar = Calendar.getInstance();
		Date dt = new Date(calendar.getTimeInMillis());		
		String currentTimestamp;
		// Minute-precision timestamp placed in MSH.7.
		synchronized (dateFormatTSHL7) { currentTimestamp = dateFormatTSHL7.format(dt); }
		
		// Composizione del messaggio HL7 QRY^A19 per la ricerca in anagrafica
		
		if(qFilter.getIdRegionale()!=null)
		{
			// 10
			qrd10Data = "<CE.1>" + xmlEscape(qFilter.getIdRegionale()) + "</CE.1>"+
						"<CE.2>" + AnagraConstants.key_qr10_descrizione_chiave + "</CE.2>";
		}
		else if(qFilter.getCodiceFiscale()!=null)
		{
			// 10
			qrd10Data = "<CE.1>" + xmlEscape(qFilter.getCodiceFiscale()) + "</CE.1>"+
				"<CE.2>" + AnagraConstants.key_qr10_descrizione_codice_fiscale + "</CE.2>";
		}
		else if(qFilter.getCognome()!=null){
			// 8
			sbuf.append(qrd8Cognome.replace("#COGNOME#", xmlEscape(qFilter.getCognome())));
			// The given name is only used alongside a surname; a name without a surname adds
			// nothing.
			if(qFilter.getNome()!=null)
				sbuf.append(qrd8Nome.replace("#NOME#", xmlEscape(qFilter.getNome())));
			if(sbuf.length()>0)
				qrd8Data = sbuf.toString();
			// QRF
			sbuf = new StringBuffer();
			// QRF.4 collects field identifiers and QRF.5 their values in the same order, so they
			// pair by position: sex plus birth date gives two QRF.4 and two QRF.5 elements.
			StringBuffer sbQRF4 = new StringBuffer();
			StringBuffer sbQRF5 = new StringBuffer();
			if(qFilter.getSesso()!=null)
			{
				sbQRF4.append(TAG_QRF_4 + AnagraConstants.key_qr4_descrizione_sesso + TAG_CHIUSURA_QRF_4);
				sbQRF5.append(TAG_QRF_5 + xmlEscape(qFilter.getSesso()) + TAG_CHIUSURA_QRF_5);	
			}
			if(qFilter.getDataNascita()!=null)
			{
				sbQRF4.append(TAG_QRF_4 + AnagraConstants.key_qr4_descrizione_dt_nascita + TAG_CHIUSURA_QRF_4);
				sbQRF5.append(TAG_QRF_5 + getDateForHL7(qFilter.getDataNascita()) + TAG_CHIUSURA_QRF_5);
			}
			// Birth municipality takes precedence; residence is used only when no birth
			// municipality is given.
			if(qFilter.getComuneNascita()!=null)
		    {
				sbQRF4.append(TAG_QRF_4 + AnagraConstants.key_qr4_cod_comune_nascita + TAG_CHIUSURA_QRF_4);
				sbQRF5.append(TAG_QRF_5 + xmlEscape(qFilter.getComuneNascita())+ TAG_CHIUSURA_QRF_5);
		    }
			else if(qFilter.getComuneResidenza()!=null)
			{
				sbQRF4.append(TAG_QRF_4 + AnagraConstants.key_qr4_cod_comune_res + TAG_CHIUSURA_QRF_4);
				sbQRF5.append(TAG_QRF_5 + xmlEscape(qFilter.getComuneResidenza()) + TAG_CHIUSURA_QRF_5);
			}
			
			// The QRF segment is emitted only when at least one extra criterion was added;
			// otherwise qryFilter stays empty and nothing follows QRD.
			if(sbQRF4.length()>0)
			{
				sbuf.append(TAG_QRF);
				sbuf.append(sbQRF4);
				sbuf.append(sbQRF5);
				sbuf.append(TAG_CHIUSURA_QRF);
				qryFilter = sbuf.toString();
			}
		}
		
		// An empty QRD.8 is written self-closing, which is the case for regional-ID or fiscal-code
		// searches and when no key is set.
		if(qrd8Data.equals("")){
			// 8
			tagQRD8 = "<QRD.8/>";
		}
		else {
			tagQRD8 = "<QRD.8>" + qrd8Data + "</QRD.8>";
		}
		
		// Key precedence is regional ID, then fiscal code, then surname; when an earlier key is
		// present all later criteria are ignored. The ampersand in MSH.2 is pre-escaped because
		// the encoding characters must be valid XML text.
		String msgA19 = 
				"<QRY_A19>" +
					"<MSH>" + 
						"<MSH.1>" + "|" + "</MSH.1>" +
						"<MSH.2>" + "^~\\&amp;" + "</MSH.2>" +
						"<MSH.3>" + "<HD.2>" + "CN1"  + "</HD.2>" + "</MSH.3>"+
						"<MSH.5>" + "<HD.2>" + "APC"  + "</HD.2>" + "</MSH.5>"  +
						"<MSH.7>" + "<TS.1>" + currentTimestamp + "</TS.1>" + "</MSH.7>" +
						"<MSH.9>" + 
						"<MSG.1>" + "QRY" + "</MSG.1>" +
						"<MSG.2>" + "A19" + "</MSG.2>" + 
						"<MSG.3>" + "QRY_A19" + "</MSG.3>" + "</MSH.9>" + 
						"<MSH.10>" + "123321" + "</MSH.10>" +
						"<MSH.11>" + "<PT.1>" + "P" + "</PT.1>" + "</MSH.11>" +
						"<MSH.12>" + "<VID.1>" + "2.5" +  "</VID.1>" + "</MSH.12>"  +
						"<MSH.15/>" +
						"<MSH.16/>" +
						"<MSH.17>" + "ITA" + "</MSH.17>" +
						"<MSH.18>" + "ASCII" +  "</MSH.18>" +
					 "</MSH>"+
					 "<QRD>" +
					 	"<QRD.1/>" +
					 	"<QRD.2>" + "R" + "</QRD.2>" +
					 	"<QRD.3>" + "I" + "</QRD.3>" +
					 	"<QRD.4/>" +
					 	"<QRD.7>" + "<CQ.1>" + "50" + "</CQ.1>" + 
					 				"<CQ.2>"+ "<CE.1>" + "RD"  + "</CE.1>" + "</CQ.2>" + 
					 		"</QRD.7>" + 
					 	tagQRD8 + 					 	
					 	"<QRD.9>" + "<CE.1>" + "APN"  + "</CE.1>"+ 
					 				"<CE.2>" + "Ricerca Assistito"  + "</CE.2>" + 
					 			"</QRD.9>" +
					 	"<QRD.10>" +  qrd10Data + "</QRD.10>" +					 				
					 "</QRD>" +  
					 qryFilter+
					"</QRY_A19>";
		
		// CDATA keeps the HL7 XML from being parsed as part of the SOAP body; the creator code is
		// read from propertiesWS.
		String eventoImbustato = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:hl7=\"http://www.hl7vendor.example/schema/HL7\"><soapenv:Header/><soapenv:Body><hl7:Request><hl7:Message><![CDATA[" + msgA19 + 
				   "]]></hl7:Message>" + "<hl7:Creator>" + propertiesWS.getProperty(AnagraConstants.KEY_CODE_CREATOR) + "</hl7:Creator>" +
				   "</hl7:Request>" + "</soapenv:Body>" + "</soapenv:Envelope>";
		
		// Ora che ho il messaggio finale devo inviare la richiesta al WS
		return inviaRichiesta(eventoImbustato.getBytes());
	}

	/**
	 * Builds the client from the "http."-prefixed properties and returns the value stored under
	 * "PatientResponse" in the response table, which is null when that key is absent.
	 */
	private PatientResponse inviaRichiesta(byte[] xml) throws Exception {
		ConfigData config = new ConfigData(propertiesWS, "http.");
		HttpClient httpClient = HttpClientFactory.createHttpClient(config);
		HttpMessage message = new HttpMessage();
		String contentTypeAndCharset = " text/xml;charset=UTF-8";
		message.setRequestBytes(xml,contentTypeAndCharset);
		Hashtable<String,Object> hResponse = httpClient.send(message,null);
		return (PatientResponse)hResponse.get("PatientResponse");
	}
	
	/**
	 * A null date yields an empty QRF.5 value rather than an exception.
	 */
	private String getDateForHL7(Date data)
	{
		if(data!=null)
			synchronized (dateFormatHL7) { return dateFormatHL7.format(data); }
		else return "";
	}

	/**
	 * Escapes the five XML special characters, e.g. "A&B" becomes "A&amp;B"; String.valueOf turns
	 * a null value into the text "null".
	 */
	private static String xmlEscape(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
