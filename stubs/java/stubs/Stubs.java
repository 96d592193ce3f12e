/*
 * Arranque de los stand-ins, en loopback y en un único puerto: el servidor Octane ALM (OctaneStub) y
 * el servidor de gestión de pruebas en /egea (EgeaStub) y la página de búsqueda de TC001 en /buscador
 * (stubs/buscador.html).
 * Los tests los arrancan en un puerto libre; a mano: mvn -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=stubs.Stubs (puerto 8089, o el que se pase).
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Stubs {

	public static final int PUERTO = 8089;
	public static final String ENDPOINT_EGEA = "/egea";
	public static final String BUSCADOR = "/buscador";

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
		servidor.createContext(BUSCADOR, Stubs::buscar);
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
	 * La página de búsqueda; con el parámetro q muestra los resultados de esa búsqueda.
	 */
	private static void buscar(HttpExchange ex) throws IOException {
		String q = parametros(ex.getRequestURI().getRawQuery()).get("q");
		String resultados = q == null ? "" : "<p id=\"resultados\">Resultados para: "
				+ q.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>";
		responder(ex, 200, "text/html", Files.readString(Path.of("stubs", "buscador.html")).replace("<!--resultados-->", resultados));
	}

	/**
	 * Envía la respuesta en UTF-8.
	 */
	static void responder(HttpExchange ex, int estado, String tipo, String respuesta) throws IOException {
		byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
		ex.sendResponseHeaders(estado, cuerpo.length);
		ex.getResponseBody().write(cuerpo);
		ex.close();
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
