/*
 * Arranque de los stand-ins, en loopback y en un único puerto: el servidor Octane ALM (OctaneStub) y
 * el servidor de gestión de pruebas en /egea (EgeaStub).
 * Los tests los arrancan en un puerto libre; a mano: mvn -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=stubs.Stubs (puerto 8089, o el que se pase).
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class Stubs {

	public static final int PUERTO = 8089;
	public static final String ENDPOINT_EGEA = "/egea";

	private final HttpServer servidor;
	private final OctaneStub octane;
	private final EgeaStub egea;

	/**
	 * Arranca los stand-ins con los datos de la carpeta stubs/.
	 * @param puerto Puerto en loopback, 0 para uno libre
	 * @throws IOException Si no se puede arrancar
	 */
	public Stubs(int puerto) throws IOException {
		octane = new OctaneStub(Path.of("stubs", "octane.json"));
		egea = new EgeaStub(Path.of("stubs", "egea.json"));
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", octane);
		servidor.createContext(ENDPOINT_EGEA, egea);
		servidor.start();
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPuerto();
	}

	public OctaneStub getOctane() {
		return octane;
	}

	public EgeaStub getEgea() {
		return egea;
	}

	public void parar() {
		servidor.stop(0);
	}

	/**
	 * Los parámetros de la query de una petición, decodificados.
	 */
	static Map<String, String> parametros(String query) {
		Map<String, String> parametros = new HashMap<>();
		if (query != null) {
			for (String par : query.split("&")) {
				int igual = par.indexOf('=');
				parametros.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		return parametros;
	}

	public static void main(String[] args) throws IOException {
		Stubs stubs = new Stubs(args.length > 0 ? Integer.parseInt(args[0]) : PUERTO);
		System.out.println("Stand-ins en " + stubs.getUrl());
	}
}
