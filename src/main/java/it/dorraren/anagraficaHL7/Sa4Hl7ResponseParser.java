/*
 * Turns SOAP-wrapped HL7 patient query messages into PatientResponse objects, either from an HTTP
 * response (parseResponse) or from an incoming servlet request (parseMessage). Both entry points
 * reload a properties file that maps each AnagraConstants key to an XPath expression. Each then
 * unwraps the inner HL7 XML from the envelope's Message element, pairs the i-th PID node with the
 * i-th PV1 node, and hands each pair to parseHL7Msg. parseHL7Msg stores the DOM's XPath in a field
 * and fills Assistito, Indirizzo, Medico and Esenzione objects through getStringFromHL7 and
 * getDateFromHL7, which read that field and the loaded properties, so those helpers only work once
 * a parse call has set both. The result is a Hashtable with a single "PatientResponse" entry, or
 * null when nothing is produced.
 */
package it.dorraren.anagraficaHL7;

import it.dorraren.anagraficaHL7.model.Assistito;
import it.dorraren.anagraficaHL7.model.Esenzione;
import it.dorraren.anagraficaHL7.model.Indirizzo;
import it.dorraren.anagraficaHL7.model.Medico;
import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryResponse;
import it.pisa.caribel.http.ConfigData;
import it.pisa.caribel.http.ConfigurationException;
import it.pisa.caribel.http.DomMessage;
import it.pisa.caribel.http.HttpContent;
import it.pisa.caribel.http.HttpMessage;
import it.pisa.caribel.http.IO;
import it.pisa.caribel.http.Msg;
import it.pisa.caribel.http.ResponseParser;
import it.pisa.caribel.http.TemporaryFailureException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * init does nothing, so all field mappings come from the properties file under
 * defaultRootDirectory, reloaded on each parse call.
 */
public class Sa4Hl7ResponseParser implements ResponseParser {
  /**
   * Public and mutable: both parse methods read it on every call, so changing it changes where
   * msgAnagHL7.properties is loaded from.
   */
  public static String defaultRootDirectory = "/home/caribel/applicazioni/sinssnt/qryAnagrafiche/";  
  /**
   * Shared by every instance; SimpleDateFormat is not thread-safe, which is why getDateFromHL7
   * synchronizes on it. It expects eight digits (year, month, day) with no separators.
   */
  public final static SimpleDateFormat dateFormatHL7 = new SimpleDateFormat("yyyyMMdd");
  /**
   * Set by parseHL7Msg from the current DomMessage and then used by getStringFromHL7 and the date
   * lookups, so it is null until the first PID has been parsed.
   */
  private XPath  xPath=null;
  private static Log LOG = LogFactory.getLog(Sa4Hl7ResponseParser.class);
  /**
   * Replaced on every parse call; maps AnagraConstants keys to XPath expressions evaluated against
   * PID, PV1 or exemption nodes.
   */
  private Properties properties;

  /**
   * Order matters here: the body is decoded and stored on the HttpContent before the DOM is
   * requested, a SOAP Fault is checked before the HTTP status, and both raise
   * TemporaryFailureException with the raw XML attached. When MSA.1 is not the success code, the
   * error is only logged and null is returned.
   */
  public Hashtable<String, Object> parseResponse(HttpMessage message, InputStream responseStream, int http_return_status, String http_url, String fase) throws FileNotFoundException, IOException, TemporaryFailureException, XPathExpressionException, ParserConfigurationException, SAXException, ParseException {
    String response = null;
    Hashtable<String, Object> hret = null;
    
    // Carico le properties
    properties = new Properties();
  	// A missing or unreadable properties file is only printed, not rethrown; properties then stays
  	// empty and every later getProperty returns null.
  	try {
  		try (FileInputStream in = new FileInputStream(defaultRootDirectory+"msgAnagHL7.properties")) { properties.load(in); }
  	} catch (FileNotFoundException e) {
  		e.printStackTrace();
  	} catch (IOException e) {
  		e.printStackTrace();
  	}
  	LOG.debug("Properties loaded from: "+defaultRootDirectory+"msgAnagHL7.properties");
    
    // Leggo il msg
    HttpContent content = message.getResponse();
    // Falls back to UTF-8 when the response declares no charset.
    String charset = content.getCharset();
    Charset cs = null;
    if (charset != null) {
      cs = Charset.forName(charset);
    }
    else {
      cs = Charset.forName("UTF-8");
    }
    response = IO.read(responseStream, cs);
    // Stores the decoded text on the content before getBodyDom is asked for the DOM below.
    content.setBodyString(response);

    // A null or empty body skips all parsing, logs an error and returns null.
    if (response != null && response.length() != 0) {
      DomMessage dom;
      try {
        dom = content.getBodyDom();
      }
      catch (Exception ex) {
        // Parse failures are reported as temporary, with the raw XML attached as a Msg.
        Msg msg = new Msg("XML = " + response);
        Msg [] messaggi = {msg}; 
        throw new TemporaryFailureException("error parsing XML response for message, " + message + ", server URL = " + http_url + ": " + ex.getMessage(), ex, messaggi);
      }
      // Checked before the HTTP status, so a fault returned together with a 500 status is reported
      // with its fault text rather than as a plain HTTP error.
      Node faultNode = dom.xpathGetNode("/Envelope/Body/Fault");
      if (faultNode != null) {
        String errMsg = "received SOAP error for message, " + message + ", server URL = " + http_url + ": fault = " + faultNode.getNodeValue();
        Msg msg = new Msg("XML = " + response);
        Msg [] messaggi = {msg}; 
        throw new TemporaryFailureException(errMsg,messaggi );
      }
      // Any status outside 200 to 299, such as 404 or 500, is treated as a temporary failure even
      // if the XML parsed.
      if (http_return_status < 200 || http_return_status >= 300) {
        String errMsg = "received HTTP error " + http_return_status + " for message, " + message + ", server URL = " + http_url;
        Msg msg = new Msg("XML = " + response);
        Msg [] messaggi = {msg}; 
        throw new TemporaryFailureException(errMsg, messaggi);
      }
      
      // Leggo Nodo Messaggio Esito
      String responseMessage = dom.xpathGetString("/Envelope/Body/Response/Message");
      dom = new DomMessage(responseMessage);
      // MSA.1 holds the acknowledgement code compared below with RESPONSE_SUCCESS; MSA.2 is read
      // only on failure, for the log.
      String errorStatusCode = dom.xpathGetString("//*/MSA/MSA.1/text()");
      
      
      // Analizza esito messaggio di ritorno
      if(errorStatusCode.trim().equalsIgnoreCase(AnagraConstants.RESPONSE_SUCCESS)){
        // CASO Messaggio Ok
    		int totAssistiti = Integer.parseInt(dom.xpathGetString(AnagraConstants.RECORD_TOT));
    		int assRestituiti = Integer.parseInt(dom.xpathGetString(AnagraConstants.RECORD_RESTITUITI));
    		
        	// The table and counts are created before the completeness check, so a successful
        	// reply always returns a PatientResponse, with or without details.
        	hret = new Hashtable<String, Object>();
        	PatientResponse pR = new PatientResponse();
        	pR.setAssRestituiti(assRestituiti);
        	pR.setTotAssistiti(totAssistiti);    		
        	
        	// check il num di assistiti: se non sono stati restituiti tutti, rimando la risposta senza dettagli
    		if(!(assRestituiti<totAssistiti)){
				
				  
				  // Only reached when every match was returned, e.g. 3 returned of 3; with 3 of 10
				  // the PatientResponse holds just the two counts and no patient list.
				  NodeList qryResPIDList = dom.xpathGetNodeList("//*/PID");
		    	  NodeList qryResPV1List = dom.xpathGetNodeList("//*/PV1");
				  
				 
				
				List<QueryResponse> listqryRes = new ArrayList<QueryResponse>();

				// PID and PV1 are paired by position. If there are fewer PV1 nodes, item(i)
				// returns null and parseHL7Msg sets no doctor or exemptions for that patient.
				for (int i = 0; i < qryResPIDList.getLength(); i++) {
					Node qryResPID = qryResPIDList.item(i);					
					Element qryResPV1 = (Element) qryResPV1List.item(i);
		            
					QueryResponse qryResponse = parseHL7Msg(dom, qryResPID, qryResPV1);

					listqryRes.add(qryResponse);
				}
				
				
				pR.setQryResponse(listqryRes);		
			    
			    hret.put("PatientResponse", pR);	
			    LOG.info(" Ricevuti " + listqryRes.size() + " pazienti");
    				
				
				
			}else{
				
				hret.put("PatientResponse", pR);
		    		
			}
        	
        	
      		
      	
        
      }else{
        // CASO Errore Messaggio
        String errorStatus = dom.xpathGetString("//*/MSA/MSA.2/text()");
        LOG.error("Received error from server: " + errorStatus + " " + errorStatusCode);
      }
      
    } else {
      LOG.error("Received empty response ");
    }
    return hret;
  }
  
 
  
  /**
   * Parses a request pushed to this side. It reads the SOAP body, takes credentials from the
   * Creator element, then parses the wrapped HL7 message like a successful response, with no MSA,
   * fault, status or count checks.
   */
  public Hashtable<String, Object> parseMessage(HttpServletRequest req) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException, ParseException, ConfigurationException {
  	Hashtable<String, Object> hret = null;
  	PatientResponse pR = new PatientResponse();
  	
  	// Carico le properties
    properties = new Properties();
  	try {
  		try (FileInputStream in = new FileInputStream(defaultRootDirectory+"msgAnagHL7.properties")) { properties.load(in); }
  	} catch (FileNotFoundException e) {
  		e.printStackTrace();
  	} catch (IOException e) {
  		e.printStackTrace();
  	}
  	LOG.debug("Properties loaded from: "+defaultRootDirectory+"msgAnagHL7.properties");
  		
  	// Recupero i dati
    byte[] xml = IO.read(req.getInputStream());
    DomMessage dom = new DomMessage(xml);
    
   
	// Recupero creator
	String creator = dom.xpathGetString("/Envelope/Body/Request/Creator");
	// With "abc-xyz" the username is "abc" and the password "xyz"; a value with more dashes keeps
	// only the first two pieces, and one with no dash throws ConfigurationException.
	String[] credenziali = creator.split("-");
	
	if(credenziali.length<2)
		throw new ConfigurationException("Credenziali ISAS non fornite");
  
  	pR.setUsername(credenziali[0]);
  	pR.setPassword(credenziali[1]);
	
	// Unwrap xml
  	String xmlMsg = dom.xpathGetString("/Envelope/Body/Request/Message");
  	dom = new DomMessage(xmlMsg);
  	
//  ricavo la lista di NodeList per PID e PV1
    NodeList qryResPIDList = dom.xpathGetNodeList("//*/PID");
    NodeList qryResPV1List = dom.xpathGetNodeList("//*/PV1");

//  ... li parso
    List<QueryResponse> listqryRes = new ArrayList<QueryResponse>();
    for (int i = 0; i < qryResPIDList.getLength(); i++) {
        Node qryResPID = qryResPIDList.item(i);					
		Element qryResPV1 = (Element) qryResPV1List.item(i);
            
		QueryResponse qryResponse = parseHL7Msg(dom, qryResPID, qryResPV1);

		listqryRes.add(qryResponse);
	}				
	pR.setQryResponse(listqryRes);
	
	// Returns null rather than an empty table when the message holds no PID segments, even though
	// the credentials were read.
	if(listqryRes.size() > 0){
		hret = new Hashtable<String, Object>();
	    hret.put("PatientResponse", pR);
	}

  	return hret;
  }
  
  /**
   * Each field path comes from properties and is evaluated relative to the given node. String
   * fields go through getStringFromHL7, so blanks become null, while dates are evaluated directly
   * and passed to getDateFromHL7.
   */
  private QueryResponse parseHL7Msg(DomMessage dom, Node elemPID, Element elemPV1) throws XPathExpressionException, ParseException {
    	// Refreshes the shared XPath from the current DOM before any helper method uses it.
    	xPath = dom.xpath();
        QueryResponse qR = new QueryResponse();

        // -- ASSISTITO
        Assistito assistito  = new Assistito();
        assistito.setAreaAssistenza(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_AREA_ASSISTENZA, elemPID));
        assistito.setAreaResidenza(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_AREA_RESIDENZA, elemPID));
        assistito.setCittadinanza(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_CITTADINANZA, elemPID));
        assistito.setCodiceFiscale(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_CODICE_FISCALE, elemPID));
        assistito.setCodiceUsl(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_CHIAVE_EXT, elemPID));
        assistito.setCodiceRegionale(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_CODICE_REGIONALE, elemPID));
        assistito.setCognome(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_COGNOME,elemPID));
        String comuneNascita=getStringFromHL7(AnagraConstants.KEY_ASSISTITO_COMUNE_NASCITA, elemPID);
        assistito.setComuneNascita(comuneNascita);
        // The birthplace description is read only when no birthplace code is present.
        if (comuneNascita==null)
         assistito.setDesComuneNascita(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_DES_COMUNE_NASCITA, elemPID));
        // Dates are evaluated here rather than through getStringFromHL7, because getDateFromHL7
        // does its own blank check and returns null for empty text or the HL7 null marker.
        String dt = xPath.evaluate(properties.getProperty(AnagraConstants.KEY_ASSISTITO_DATA_DECESSO), elemPID);
        assistito.setDataDecesso(getDateFromHL7(dt));
        dt = xPath.evaluate(properties.getProperty(AnagraConstants.KEY_ASSISTITO_DATA_NASCITA), elemPID);
        assistito.setDataNascita(getDateFromHL7(dt));
        assistito.setNome(getStringFromHL7(AnagraConstants.KEY_ASSITITO_NOME,elemPID));
        assistito.setNumeroTelefono1(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_TELEFONO1, elemPID));
        assistito.setNumeroTelefono2(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_TELEFONO2, elemPID));
        assistito.setPatientId(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_PATIENT_ID, elemPID));
        assistito.setSesso(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_SESSO, elemPID));
        assistito.setTesseraSanitaria(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_TESSERA_SANITARIA, elemPID));
		// Any non-blank certification value marks the patient as certified; otherwise the flag
		// keeps whatever Assistito defaults to.
		String certific = getStringFromHL7(AnagraConstants.KEY_ASSISTITO_CERTIFICAZIONI,elemPID);
		if(certific != null)
			assistito.setIsCertificato(true);
		assistito.setTeamNumero(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_TEAM_NUMERO,elemPID));
		assistito.setTeamIstituzione(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_TEAM_ISTITUZIONE,elemPID));	
		assistito.setTeamNumero(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_TEAM_NUMERO,elemPID));	

		String nazione = getStringFromHL7(AnagraConstants.KEY_ASSISTITO_TEAM_NAZIONE, elemPID);

		if(nazione != null) {
			// The nation value picks which PID.3 identifier to read: with nation IT the expression
			// matches the PID.3 whose CX.5 is HC-IT and returns that entry's CX.1 text.
			String teamPinXPath = "PID.3[CX.5/text()='HC-" + nazione + "']/CX.1/text()";
			assistito.setTeamPin(xPath.evaluate(teamPinXPath, elemPID));
		}
		
        dt = xPath.evaluate(properties.getProperty(AnagraConstants.KEY_ASSISTITO_TEAM_SCADENZA), elemPID);
        assistito.setDtScadenzaTeam(getDateFromHL7(dt));
		assistito.setStp(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_STP,elemPID));
		dt = xPath.evaluate(properties.getProperty(AnagraConstants.KEY_ASSISTITO_STP_INIZIO), elemPID);
		assistito.setDtInizioStp(getDateFromHL7(dt));
		dt = xPath.evaluate(properties.getProperty(AnagraConstants.KEY_ASSISTITO_STP_SCADENZA), elemPID);
		assistito.setDtScadenzaStp(getDateFromHL7(dt));
        
        // -Domicilio
        Indirizzo indDom = new Indirizzo();
        indDom.setCap(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_DOMICILIO_CAP, elemPID));
        indDom.setCivico(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_DOMICILIO_CIVICO, elemPID));
        indDom.setComune(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_DOMICILIO_COMUNE, elemPID));
        indDom.setProvincia(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_DOMICILIO_PROV, elemPID));
        indDom.setVia(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_DOMICILIO_VIA, elemPID));
        assistito.setIndirizzoDomicilio(indDom);

        // -Residenza
        Indirizzo indRes = new Indirizzo();
        indRes.setCap(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_RESIDENZA_CAP, elemPID));
        indRes.setCivico(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_RESIDENZA_CIVICO, elemPID));
        indRes.setComune(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_RESIDENZA_COMUNE, elemPID));
        indRes.setProvincia(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_RESIDENZA_PROV, elemPID));
        indRes.setVia(getStringFromHL7(AnagraConstants.KEY_ASSISTITO_RESIDENZA_VIA, elemPID));
        assistito.setIndirizzoResidenza(indRes);

        qR.setAssistito(assistito);

        	// Without a PV1 node, neither doctor nor exemptions are set on the result.
        	if(elemPV1!=null) {
        	// -- MEDICO
		        String codMedico = getStringFromHL7(AnagraConstants.KEY_MEDICO_CODICE, elemPV1);
		        // A Medico is built only when the PV1 carries a non-blank doctor code; otherwise
		        // no doctor is set.
		        if(codMedico != null && !codMedico.equals("")){
		        	Medico medico = new Medico();
		            medico.setCodice(null); 
		            medico.setCodiceFiscale(getStringFromHL7(AnagraConstants.KEY_MEDICO_CODICE_FISCALE, elemPV1));
		            medico.setCodiceRegionale(getStringFromHL7(AnagraConstants.KEY_MEDICO_CODICE_REGIONALE, elemPV1));
		            medico.setCognome(getStringFromHL7(AnagraConstants.KEY_MEDICO_COGNOME, elemPV1));
		            medico.setNome(getStringFromHL7(AnagraConstants.KEY_MEDICO_NOME, elemPV1));
		            medico.setTipo(getStringFromHL7(AnagraConstants.KEY_MEDICO_TIPO, elemPV1));
		            dt = xPath.evaluate(properties.getProperty(AnagraConstants.KEY_MEDICO_DATA_ASSEGNAZIONE), elemPID);
		
		            medico.setDataAssegnazione(getDateFromHL7(dt));
		            dt = xPath.evaluate(properties.getProperty(AnagraConstants.KEY_MEDICO_DATA_REVOCA), elemPID);
		            medico.setDataRevoca(getDateFromHL7(dt));
		            qR.setMedicoCurante(medico);
		        }
        	
        
        
        // -- ESENZIONI
			ArrayList<Esenzione> esenzioni = new ArrayList<Esenzione>();
			// Exemption elements are found by a tag name taken from properties, anywhere below the
			// PV1 node. Entries without a code are dropped, so the list may be empty but is never
			// null when PV1 exists.
			NodeList nodeListEsenzioni = elemPV1.getElementsByTagName(properties.getProperty(AnagraConstants.KEY_ESENZIONI_LIST));
			for (int i=0; i<nodeListEsenzioni.getLength(); i++) {
		
					Element nodeEsenzione=(Element)nodeListEsenzioni.item(i);
		
					Esenzione esenzione = new Esenzione();
					String codice = getStringFromHL7(AnagraConstants.KEY_ESENZIONE_CODICE, nodeEsenzione);
					if(codice != null) {
						esenzione.setCodice(codice);
						esenzione.setDescrizione(getStringFromHL7(AnagraConstants.KEY_ESENZIONE_DESCRIZIONE, nodeEsenzione));
						esenzione.setDataFine(getDateFromHL7(xPath.evaluate(properties.getProperty(AnagraConstants.KEY_ESENZIONE_DATA_FINE),nodeEsenzione)));
						esenzione.setDataInizio(getDateFromHL7(xPath.evaluate(properties.getProperty(AnagraConstants.KEY_ESENZIONE_DATA_INIZIO),nodeEsenzione)));
		
						esenzioni.add(esenzione);
					}
			}
			qR.setEsenzioni(esenzioni);
			
        }
        

        
    	return qR;
    }
  
  /**
   * Returns null for null, blank or the HL7 null marker; otherwise it parses with the shared
   * format under its lock, and a malformed value raises ParseException.
   */
  public Date getDateFromHL7(String data) throws ParseException {
	  	if(!isNullOrEmpty(data))
	  		synchronized (dateFormatHL7) { return dateFormatHL7.parse(data); }
	  	return null;
  }
  
  // Metodo permette di filtrare i campi e restituisce una stringa solo se non è empty
  public String getStringFromHL7(String path, Node node) throws ParseException, XPathExpressionException {	 
	  // XPath.evaluate returns text, so a missing node comes back as an empty string and is turned
	  // into null below.
	  String s = xPath.evaluate(properties.getProperty(path), node);
	  
	  if(!isNullOrEmpty(s))
		   return s;
	  
	  return null;
  }
  
  private static boolean isNullOrEmpty(String s)
  {
     // Whitespace-only text and the AnagraConstants.HL7NullValue marker both count as no value,
     // the same as null.
     if ((s == null) || (s.trim().length() == 0) || (s.equals(AnagraConstants.HL7NullValue)))
        return true;
     return false;
  }
  
  public void init(ConfigData config_data) throws ConfigurationException {
  
  }
}
