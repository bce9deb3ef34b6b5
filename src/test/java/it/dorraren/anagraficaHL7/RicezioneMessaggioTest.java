/*
 * Feeds Sa4Hl7ResponseParser.parseMessage an ADT_A08 message as the central registry pushes it.
 * ricevi wraps the given PID/PV1 groups and a Creator value in a SOAP Request envelope and serves
 * them as the body of an HttpServletRequest. The tests expect the Creator to give the ISAS
 * credentials and each group to become one QueryResponse.
 */
package it.dorraren.anagraficaHL7;

import static org.junit.jupiter.api.Assertions.*;

import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryResponse;
import it.pisa.caribel.http.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** Messaggi inviati dall'anagrafe centrale: la richiesta e' quella che il servlet container passa */
class RicezioneMessaggioTest {

	/**
	 * defaultRootDirectory is static and RicercaAnagraficaTest points it at a temporary directory,
	 * so each call resets it to conf/.
	 */
	static Hashtable<String, Object> ricevi(String creator, String gruppi) throws Exception {
		Sa4Hl7ResponseParser.defaultRootDirectory = "conf/";
		String busta = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:hl7=\"h\"><soapenv:Body><hl7:Request>"
			+ "<hl7:Message><![CDATA[<ADT_A08 xmlns=\"urn:hl7-org:v2xml\"><MSH><MSH.9><MSG.1>ADT</MSG.1></MSH.9></MSH>" + gruppi + "</ADT_A08>]]></hl7:Message>"
			+ "<hl7:Creator>" + creator + "</hl7:Creator></hl7:Request></soapenv:Body></soapenv:Envelope>";
		ByteArrayInputStream in = new ByteArrayInputStream(busta.getBytes());
		ServletInputStream sin = new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener l) {
			}
		};
		// The proxy answers only getInputStream and returns null for every other method. A call to
		// a method with a primitive result, such as getContentLength, would fail with
		// NullPointerException from the proxy.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(p, m, a) -> m.getName().equals("getInputStream") ? sin : null);
		return new Sa4Hl7ResponseParser().parseMessage(req);
	}

	static final String GRUPPI = "<G><PID><PID.3><CX.1>APC0001</CX.1><CX.5>PI</CX.5></PID.3><PID.5><XPN.1><FN.1>ROSSI</FN.1></XPN.1><XPN.2>MARIO</XPN.2></PID.5>"
		+ "<PID.7><TS.1>19500315</TS.1></PID.7></PID><PV1><PV1.7><XCN.1>M001</XCN.1><XCN.2><FN.1>BIANCHI</FN.1></XCN.2></PV1.7>"
		+ "<PV1.20><FC.1>048</FC.1></PV1.20><PV1.44><TS.1>20100101</TS.1></PV1.44></PV1></G>"
		+ "<G><PID><PID.3><CX.1>APC0002</CX.1><CX.5>PI</CX.5></PID.3><PID.5><XPN.1><FN.1>ROSSI</FN.1></XPN.1><XPN.2>ANNA</XPN.2></PID.5></PID><PV1/></G>";

	@Test
	void messaggioConDueAssistitiDaCredenzialiEAssistiti() throws Exception {
		// A Creator of the form user-password is expected to split into username and password. The
		// second group has an empty PV1, so it has no doctor.
		PatientResponse pR = (PatientResponse) ricevi("utente-segreto", GRUPPI).get("PatientResponse");
		assertEquals("utente", pR.getUsername());
		assertEquals("segreto", pR.getPassword());
		QueryResponse[] qR = pR.getArrayQueryResponse();
		assertEquals(2, qR.length);
		assertEquals("APC0001 MARIO", qR[0].getAssistito().getCodiceUsl() + " " + qR[0].getAssistito().getNome());
		assertEquals("BIANCHI", qR[0].getMedicoCurante().getCognome());
		assertEquals(java.sql.Date.valueOf("2010-01-01"), qR[0].getMedicoCurante().getDataAssegnazione());
		assertEquals("048", qR[0].getArrayEsenzione()[0].getCodice());
		assertEquals("APC0002 ANNA", qR[1].getAssistito().getCodiceUsl() + " " + qR[1].getAssistito().getNome());
		assertNull(qR[1].getMedicoCurante());
	}

	@Test
	void senzaCredenzialiOSenzaAssistiti() throws Exception {
		// Without the password part of Creator the parser throws ConfigurationException; a message
		// with no groups gives null.
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> ricevi("utente", GRUPPI));
		assertEquals("Credenziali ISAS non fornite", e.getMessage());
		assertNull(ricevi("utente-segreto", ""));
	}
}
