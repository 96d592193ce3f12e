/*
 * Stand-in del servidor de gestión de pruebas al que llaman Datos y EgeaCom en modo CF:
 * http://<servidor>:<puertoServidor><endpointEgea>?s=<servicio>&... Guarda en memoria los datos
 * compartidos y generados; planificaciones, test plans, external ids, variables globales y
 * ancestros con sus resultados están en stubs/egea.json.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class EgeaStub implements HttpHandler {

	private final JSONObject datos;
	private final Map<String, String> compartidos = new HashMap<>();
	private final List<Map<String, String>> generados = new ArrayList<>();

	/**
	 * @param datos Fichero JSON con las planificaciones, los external ids y los ancestros
	 * @throws IOException Si no se puede leer
	 */
	public EgeaStub(Path datos) throws IOException {
		this.datos = new JSONObject(new String(Files.readAllBytes(datos), StandardCharsets.UTF_8));
	}

	/**
	 * @return Los datos generados recibidos, con los parámetros de cada petición
	 */
	public synchronized List<Map<String, String>> getGenerados() {
		return new ArrayList<>(generados);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = Stubs.parametros(ex.getRequestURI().getRawQuery());
		String respuesta;
		int estado = 200;
		try {
			respuesta = servicio(p.get("s"), p);
		} catch (RuntimeException e) {
			respuesta = e.toString();
			estado = 400;
		}
		Stubs.responder(ex, estado, "text/plain", respuesta);
	}

	private String servicio(String servicio, Map<String, String> p) {
		String clave = p.get("idPlanif") + "|" + p.get("idPaq") + "|" + p.get("script") + "|" + p.get("n");
		switch (servicio) {
		case "escribirDatoCompartido":
			compartidos.put(clave, p.get("v"));
			return "OK";
		case "obtenerDatoCompartido":
			return compartidos.getOrDefault(clave, "");
		case "escribirDatoGenerado":
			generados.add(p);
			return "OK";
		case "getIdTestPlanPlanificacion":
			return planificacion(p).getString("testPlan");
		case "getExternalIdTestLink":
			return datos.getJSONObject("externalIds").getJSONObject(p.get("idTestPlan")).getString(p.get("cp"));
		case "getListaVariablesGlobalesPlanificacion":
			return String.join(";", new TreeSet<>(planificacion(p).getJSONObject("variables").keySet()));
		case "getValorVariableGlobal":
			return planificacion(p).getJSONObject("variables").getString(p.get("n"));
		case "isResultadoOKCPAncestro":
			String ancestro = datos.getJSONObject("ancestros").getString(p.get("script"));
			return String.valueOf("OK".equals(planificacion(p).getJSONObject("resultados").optString(ancestro)));
		case "crearVersionEjecucionTestPlan":
			JSONObject planif = planificacion(p);
			planif.put("version", planif.getInt("version") + 1);
			return planif.getString("testPlan") + "-" + planif.getInt("version");
		default:
			throw new IllegalArgumentException("Servicio desconocido: " + servicio);
		}
	}

	private JSONObject planificacion(Map<String, String> p) {
		return datos.getJSONObject("planificaciones").getJSONObject(p.get("idPlanif"));
	}
}
