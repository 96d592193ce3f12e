package util.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Peticiones HTTP al servidor de gestión de pruebas.
 */
public class HTTP {

	private final HttpClient cliente = HttpClient.newHttpClient();

	/**
	 * Realiza una petición GET.
	 * @param url URL completa de la petición
	 * @return Cuerpo de la respuesta
	 * @throws Exception Si la petición falla o el servidor no responde 2xx
	 */
	public String get(String url) throws Exception {
		HttpResponse<String> respuesta = cliente.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (respuesta.statusCode() / 100 != 2) {
			throw new IOException("Error " + respuesta.statusCode() + " en la petición " + url + ": " + respuesta.body());
		}
		return respuesta.body();
	}
}
