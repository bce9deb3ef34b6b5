/*
 * Test harness for reading a saved SOAP-wrapped HL7 response outside the server. parseResponse
 * loads the same properties file and logs a SOAP fault or a non-2xx status without stopping. It
 * then unwraps the Message element at two levels, reads MSA.1, walks the PID and PV1 node lists by
 * position, and stores a PatientResponse under "PatientResponse". Problems are mostly logged, and
 * only the outer block turns an exception into a RuntimeException.
 */
package it.dorraren.anagraficaHL7;

import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryResponse;
import it.pisa.caribel.http.DomMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* Classe di test per debug... */

public class TestParser {
	
	
	private static final Log LOG = LogFactory.getLog(TestParser.class);
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	
	/**
	 * Opens the sample envelope file and creates a parser instance.
	 */
	public static void main(String[] args) throws IOException {
		String fileName = "C:/RSP_A19_imbustato.xml";
		File f = new File(fileName);
	
		InputStream is = new FileInputStream(f);

		Sa4Hl7ResponseParser test = new Sa4Hl7ResponseParser();
		
	}
	

  /**
   * A null stream returns an empty table rather than null; otherwise the table gains the
   * "PatientResponse" entry once the inner block gets that far.
   */
  public Hashtable<String, Object> parseResponse(InputStream responseStream,
                                 int http_return_status) throws Exception {

    Hashtable<String, Object> hret = new Hashtable<String, Object>();

		if(responseStream != null) {

			try {

				String defaultRootDirectory = "/home/caribel/applicazioni/sinssnt/qryAnagrafiche/";
				Properties properties;
			  	properties = new Properties();
				properties.load(new FileInputStream(defaultRootDirectory+"msgAnagHL7.properties"));
				LOG.debug("Properties loaded from: "+defaultRootDirectory+"msgAnagHL7.properties");

			    DomMessage dom = new DomMessage(responseStream);

		        Node faultNode = dom.xpathGetNode("/Envelope/Body/Fault");
		        if (faultNode != null) {

					String errMsg = "received SOAP error for message, " + ", server URL = xxx" + ": fault = " + faultNode.getNodeValue();

		          LOG.error(errMsg);
		        }
		        else if (http_return_status < 200 || http_return_status >= 300) {
		        	String errMsg = "received HTTP error " + http_return_status;

		          LOG.error(errMsg);
		        }

			    String resp = dom.xpathGetString("/Envelope/Body/Response/Message");

				dom = new DomMessage(resp);

				String errorStatusCode = null;
			    // Any exception inside this block is taken as an error reply and only logged,
			    // leaving errorStatusCode as far as it was read.
			    try {

					//Prendo il Body
					resp = dom.xpathGetString("//*/Message");
					//Aggiorno dom messagio
					dom = new DomMessage(resp);

					dom.xpath();

					// Prendo il primo elem => MSA
					errorStatusCode = dom.xpathGetString("//*/MSA/MSA.1/text()");

				    NodeList qryResPIDList = dom.xpathGetNodeList("//*/PID");
				    NodeList qryResPV1List = dom.xpathGetNodeList("//*/PV1");


					PatientResponse pR = new PatientResponse();
			        List<QueryResponse> listqryRes = new ArrayList<QueryResponse>();
					for (int i = 0; i < qryResPIDList.getLength(); i++) {
						Node node = qryResPIDList.item(i);

						Element element = (Element) qryResPV1List.item(i);

			        }

					pR.setQryResponse(listqryRes);
				    LOG.info(" Ricevuti " + listqryRes.size() + " pazienti");
				    hret.put("PatientResponse", pR);

			    }catch (Exception ex) {

			    	// E' un messaggio di errore!!!!
			    	LOG.info("ResponseParser MCTC: messaggio di errore!");

				}

			    // Logs MSA.2 alongside the code whenever the acknowledgement is not the success
			    // value.
			    if (!errorStatusCode.trim().equalsIgnoreCase(AnagraConstants.RESPONSE_SUCCESS)) {

					String errorStatus = dom.xpathGetString("//*/MSA/MSA.2/text()");
					LOG.error("Received error from server -  "+ errorStatus + " " + errorStatusCode);
				}

			} catch (Exception ex) {
				String msg = "Error parsing SOAP response for message: " + ex.getMessage();
				LOG.error(msg);
				throw new RuntimeException(msg, ex);
			}
		}

    return hret;
  }

}
