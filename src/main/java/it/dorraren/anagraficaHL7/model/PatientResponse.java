/*
 * Wraps a list of query responses with two counters and a username and password pair, and can
 * return the list as an array.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class PatientResponse implements Serializable {

	private static final long serialVersionUID = -486179445047298159L;
	private List<QueryResponse> qryResponse;
	/**
	 * totAssistiti and assRestituiti are set independently, and nothing here ties either one to
	 * the size of qryResponse.
	 */
	private int totAssistiti;
	private int assRestituiti;
	private String username;
	private String password;
	
	public int getTotAssistiti () {
		return totAssistiti;
	}
	
	public void setTotAssistiti(int totAssistiti){
		this.totAssistiti = totAssistiti;
	}
	
	public int getAssRestituiti () {
		return assRestituiti;
	}
	
	public void setAssRestituiti(int assRestituiti){
		this.assRestituiti = assRestituiti;
	}
	
	public List<QueryResponse> getQryResponse() {
		return qryResponse;
	}

	public void setQryResponse(List<QueryResponse> qryResponse) {
		this.qryResponse = qryResponse;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * Sizes the array from qryResponse.size() and fills it in iteration order. The list must be
	 * set before this is called, and an empty list gives a zero-length array.
	 */
	public QueryResponse[] getArrayQueryResponse(){
		QueryResponse[] qR = new QueryResponse[this.qryResponse.size()];
		int i=0;
		Iterator<QueryResponse> iQ = this.qryResponse.iterator();
		while(iQ.hasNext()){
			qR[i]=iQ.next();
			i++;
		}
		return qR;
	}
}
