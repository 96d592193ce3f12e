/*
 * Arranque de los stand-ins, en loopback y en un único puerto: el servidor Octane ALM (OctaneStub).
 * Los tests los arrancan en un puerto libre; a mano: mvn -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=stubs.Stubs (puerto 8089, o el que se pase).
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class Stubs {

	public static final int PUERTO = 8089;

	private final HttpServer servidor;
	private final OctaneStub octane;

	/**
	 * Arranca los stand-ins con los datos de la carpeta stubs/.
	 * @param puerto Puerto en loopback, 0 para uno libre
	 * @throws IOException Si no se puede arrancar
	 */
	public Stubs(int puerto) throws IOException {
		octane = new OctaneStub(Path.of("stubs", "octane.json"));
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", octane);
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

	public void parar() {
		servidor.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Stubs stubs = new Stubs(args.length > 0 ? Integer.parseInt(args[0]) : PUERTO);
		System.out.println("Stand-ins en " + stubs.getUrl());
	}
}
