/*
 * Bundles one query hit: an event code, an assistito, the attending Medico and a list of
 * exemptions. Its natural order is by the assistito's birth date, and two nested comparators order
 * by surname or by nCartella instead.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class QueryResponse implements Serializable, Comparable<QueryResponse> {

	private static final long serialVersionUID = 3279034773416051417L;
	private String codiceEvento;
	private Assistito assistito;
	private Medico medicoCurante;
	private List<Esenzione> esenzioni;

	/**
	 * Compares surnames with String.compareTo, so the order is case-sensitive by char code. A null
	 * response makes the pair equal, but a null assistito or surname throws NullPointerException.
	 */
	public static class cognomeOrder implements Comparator<QueryResponse>{
		@Override
		public int compare(QueryResponse o1, QueryResponse o2) {
			if(o1!=null && o2!=null){
				String cognome1 = o1.getAssistito().getCognome();
				String cognome2 = o2.getAssistito().getCognome();
				return cognome1.compareTo(cognome2);
			}
			return 0;
		}
	}
	
	/**
	 * Sorts ascending by nCartella. For example, 3 and 7 give -4, so 3 comes first. A null
	 * response makes the pair compare as equal.
	 */
	public static class nCartellaOrder implements Comparator<QueryResponse>{
		@Override
		public int compare(QueryResponse o1, QueryResponse o2) {
			if(o1!=null && o2!=null){
				int nCartella1 = o1.getAssistito().getnCartella();
				int nCartella2 = o2.getAssistito().getnCartella();
				return nCartella1-nCartella2;
			}
			return 0;
		}
	}
	
	public Assistito getAssistito() {
		return assistito;
	}

	public void setAssistito(Assistito assistito) {
		this.assistito = assistito;
	}

	public Medico getMedicoCurante() {
		return medicoCurante;
	}

	public void setMedicoCurante(Medico medicoCurante) {
		this.medicoCurante = medicoCurante;
	}

	public List<Esenzione> getEsenzioni() {
		return esenzioni;
	}

	public void setEsenzioni(List<Esenzione> esenzioni) {
		this.esenzioni = esenzioni;
	}

	public String getCodiceEvento() {
		return codiceEvento;
	}

	public void setCodiceEvento(String codiceEvento) {
		this.codiceEvento = codiceEvento;
	}
	
	@Override
	public int compareTo(QueryResponse o) {
		Date d1 = this.assistito.getDataNascita();
		Date d2 = o.getAssistito().getDataNascita();
		return d1.compareTo(d2);
	}
	
	
	/**
	 * Copies the list the same way as in PatientResponse. The esenzioni list must be set first,
	 * and its iteration order becomes the array order.
	 */
	public Esenzione[] getArrayEsenzione(){
		Esenzione ese [] = new Esenzione[this.esenzioni.size()];
		int i=0;
		Iterator<Esenzione> iE = this.esenzioni.iterator();
		while(iE.hasNext()){
				ese[i]=iE.next();
				i++;
		}
		return ese;
	}
}
