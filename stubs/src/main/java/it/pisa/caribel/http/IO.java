/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class IO {

	public static byte[] read(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static String read(InputStream in, Charset cs) throws IOException {
		return new String(read(in), cs);
	}
}
