/* Sostituto del servizio anagrafico centrale regionale (APC), che qui non si puo' raggiungere:
 * un server HTTP su questa macchina che risponde alle QRY^A19 in busta SOAP con i gruppi PID/PV1
 * del suo file di dati (stubs/apc/assistiti.xml) che soddisfano i criteri della richiesta. */
package apc;

import it.pisa.caribel.http.DomMessage;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServerAPC implements HttpHandler {

	// Campi del PID su cui si cerca, per criterio della richiesta
	private static final Map<String, String> CAMPI = Map.of(
		"Chiave centrale APC", "PID.3[CX.5='PI']/CX.1",
		"Codice Fiscale", "PID.3[CX.5='NNITA']/CX.1",
		"COGNOME", "PID.5/XPN.1/FN.1",
		"NOME", "PID.5/XPN.2",
		"SESSO", "PID.8",
		"DATA NASCITA", "PID.7/TS.1",
		"COMUNE NASCITA ISTAT", "PID.11[XAD.7='BDL']/XAD.9",
		"COMUNE RESIDENZA ISTAT", "PID.11[XAD.7='L']/XAD.9");

	private HttpServer server;
	private DomMessage dati;

	/** Avvia il servizio su localhost:porta con gli assistiti del file di dati */
	public static ServerAPC avvia(int porta, String fileDati) throws Exception {
		ServerAPC apc = new ServerAPC();
		apc.dati = new DomMessage(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(fileDati)));
		apc.server = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
		apc.server.createContext("/", apc);
		apc.server.start();
		return apc;
	}

	public int getPorta() {
		return server.getAddress().getPort();
	}

	public void ferma() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws java.io.IOException {
		String risposta;
		int stato = 200;
		try {
			DomMessage busta = new DomMessage(ex.getRequestBody().readAllBytes());
			risposta = "<soapenv:Body><hl7:Response><hl7:Message><![CDATA["
				+ rispondi(new DomMessage(busta.xpathGetString("/Envelope/Body/Request/Message")))
				+ "]]></hl7:Message></hl7:Response></soapenv:Body>";
		}
		catch (Exception e) {
			stato = 500;
			risposta = "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
				+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soapenv:Fault></soapenv:Body>";
		}
		byte[] corpo = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:hl7=\"http://www.hl7vendor.example/schema/HL7\">"
			+ risposta + "</soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		ex.sendResponseHeaders(stato, corpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(corpo);
		}
	}

	// Il messaggio ADR^A19 di risposta alla QRY^A19
	private String rispondi(DomMessage qry) throws Exception {
		Map<String, String> criteri = new LinkedHashMap<String, String>();
		String chiave = qry.xpathGetString("//QRD/QRD.10/CE.1");
		if (!chiave.isEmpty())
			criteri.put(qry.xpathGetString("//QRD/QRD.10/CE.2"), chiave);
		criteri.put("COGNOME", qry.xpathGetString("//QRD/QRD.8/XCN.2/FN.1"));
		criteri.put("NOME", qry.xpathGetString("//QRD/QRD.8/XCN.3"));
		NodeList nomi = qry.xpathGetNodeList("//QRF/QRF.4");
		NodeList valori = qry.xpathGetNodeList("//QRF/QRF.5");
		for (int i = 0; i < nomi.getLength() && i < valori.getLength(); i++)
			criteri.put(nomi.item(i).getTextContent(), valori.item(i).getTextContent());
		criteri.values().removeIf(String::isEmpty);

		String esito = "AA", errore = null;
		if (criteri.isEmpty())
			errore = "Nessun criterio di ricerca";
		else if (!CAMPI.keySet().containsAll(criteri.keySet()))
			errore = "Criterio di ricerca non gestito: " + criteri.keySet();
		List<Node> trovati = new ArrayList<Node>();
		if (errore == null) {
			NodeList gruppi = dati.xpathGetNodeList("/*/*[PID]");
			for (int i = 0; i < gruppi.getLength(); i++)
				if (soddisfa(gruppi.item(i), criteri))
					trovati.add(gruppi.item(i));
		}
		else
			esito = "AE";
		String cq1 = qry.xpathGetString("//QRD/QRD.7/CQ.1").trim();
		int limite = cq1.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(cq1);
		int restituiti = Math.min(trovati.size(), limite);

		StringBuilder sb = new StringBuilder("<ADR_A19 xmlns=\"urn:hl7-org:v2xml\"><MSH><MSH.1>|</MSH.1><MSH.2>^~\\&amp;</MSH.2>")
			.append("<MSH.3><HD.2>APC</HD.2></MSH.3><MSH.5>").append(xml(qry.xpathGetNode("//MSH/MSH.3/HD.2")))
			.append("</MSH.5><MSH.7><TS.1>").append(new SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date()))
			.append("</TS.1></MSH.7><MSH.9><MSG.1>ADR</MSG.1><MSG.2>A19</MSG.2><MSG.3>ADR_A19</MSG.3></MSH.9>")
			.append("<MSH.12><VID.1>2.5</VID.1></MSH.12></MSH>")
			.append("<MSA><MSA.1>").append(esito).append("</MSA.1><MSA.2>")
			.append(errore != null ? errore : qry.xpathGetString("//MSH/MSH.10")).append("</MSA.2></MSA>")
			.append("<QAK><QAK.2>").append(trovati.isEmpty() ? "NF" : "OK").append("</QAK.2><QAK.4>").append(trovati.size())
			.append("</QAK.4><QAK.5>").append(restituiti).append("</QAK.5></QAK>");
		for (int i = 0; i < restituiti; i++)
			sb.append(xml(trovati.get(i)));
		return sb.append("</ADR_A19>").toString();
	}

	// Nomi come prefisso senza distinzione di maiuscole, gli altri criteri uguali
	private boolean soddisfa(Node gruppo, Map<String, String> criteri) throws Exception {
		for (Map.Entry<String, String> c : criteri.entrySet()) {
			String valore = dati.xpath().evaluate("PID/" + CAMPI.get(c.getKey()), gruppo).trim().toUpperCase();
			String cercato = c.getValue().trim().toUpperCase();
			boolean nome = c.getKey().equals("COGNOME") || c.getKey().equals("NOME");
			if (nome ? !valore.startsWith(cercato) : !valore.equals(cercato))
				return false;
		}
		return true;
	}

	private static String xml(Node nodo) throws Exception {
		if (nodo == null)
			return "";
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(nodo), new StreamResult(sw));
		return sw.toString();
	}
}
