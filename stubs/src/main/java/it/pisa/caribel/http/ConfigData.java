/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

import java.util.Properties;

/** Le impostazioni il cui nome inizia con il prefisso, lette senza il prefisso */
public class ConfigData {

	private Properties properties = new Properties();

	public ConfigData(Properties props, String prefix) {
		for (String nome : props.stringPropertyNames()) {
			if (nome.startsWith(prefix)) {
				properties.setProperty(nome.substring(prefix.length()), props.getProperty(nome));
			}
		}
	}

	public String getProperty(String nome) throws ConfigurationException {
		String valore = properties.getProperty(nome);
		if (valore == null)
			throw new ConfigurationException("Impostazione mancante: " + nome);
		return valore;
	}
}
