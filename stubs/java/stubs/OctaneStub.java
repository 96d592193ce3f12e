/*
 * Stand-in del servidor Octane ALM: una pequeña réplica en memoria de las llamadas REST que el SDK
 * de Octane hace para tools.octane (inicio de sesión, lectura con fields y query, alta, modificación
 * y adjuntos de las colecciones de un workspace). Sus datos iniciales están en stubs/octane.json.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class OctaneStub implements HttpHandler {

	private static final Pattern RUTA = Pattern.compile("/api/shared_spaces/[^/]+/workspaces/([^/]+)/?([^/]*)");
	private static final String COOKIE = "LWSSO_COOKIE_KEY";
	// Tipo de las entidades que se crean en cada colección
	private static final Map<String, String> TIPOS = Map.of("tests", "test", "defects", "defect", "manual_runs", "run",
			"suite_run", "run", "phases", "phase", "application_modules", "product_area", "attachments", "attachment");

	private final JSONObject workspace;
	private final Map<String, List<JSONObject>> colecciones = new HashMap<>();
	private final Set<String> sesiones = new HashSet<>();
	private long siguienteId;

	/**
	 * @param datos Fichero JSON con el workspace y las entidades de cada colección
	 * @throws IOException Si no se puede leer
	 */
	public OctaneStub(Path datos) throws IOException {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(datos), StandardCharsets.UTF_8));
		workspace = json.getJSONObject("workspace");
		for (String nombre : TIPOS.keySet()) {
			List<JSONObject> lista = new ArrayList<>();
			JSONArray entidades = json.getJSONArray(nombre);
			for (int i = 0; i < entidades.length(); i++) {
				String id = entidades.getJSONObject(i).getString("id");
				lista.add(entidades.getJSONObject(i));
				siguienteId = Math.max(siguienteId, id.matches("\\d+") ? Long.parseLong(id) : 0);
			}
			colecciones.put(nombre, lista);
		}
		// Un defecto es un work item
		colecciones.put("work_items", colecciones.get("defects"));
		siguienteId++;
	}

	/**
	 * @param coleccion Nombre de la colección, por ejemplo manual_runs
	 * @return Las entidades que guarda ahora
	 */
	public synchronized List<JSONObject> getEntidades(String coleccion) {
		return new ArrayList<>(colecciones.get(coleccion));
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath();
			if (ruta.equals("/authentication/sign_in")) {
				// Stand-in del inicio de sesión: cualquier par client_id/client_secret abre una sesión; el
				// cuerpo debe traer client_id
				new JSONObject(leer(ex)).getString("client_id");
				String sesion = UUID.randomUUID().toString();
				sesiones.add(sesion);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sesion + "; Path=/");
				responder(ex, 200, new JSONObject());
				return;
			}
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie == null || !sesiones.contains(cookie.replaceAll(".*" + COOKIE + "=([^;]*).*", "$1"))) {
				responder(ex, 401, error("VALIDATION_TOKEN_MISSING", "Sesión no iniciada"));
				return;
			}
			Matcher m = RUTA.matcher(ruta);
			// Only the workspace path and collection paths match here; an entity path such as
			// .../defects/1001, which Octane serves, gets 404 in this stub.
			if (!m.matches() || !m.group(1).equals(workspace.getString("id"))
					|| !(m.group(2).isEmpty() || colecciones.containsKey(m.group(2)))) {
				responder(ex, 404, error("platform.not_found", "No existe " + ruta));
				return;
			}
			Map<String, String> parametros = Stubs.parametros(ex.getRequestURI().getRawQuery());
			String coleccion = m.group(2);
			if (coleccion.isEmpty()) {
				responder(ex, 200, campos(workspace, parametros.get("fields")));
			} else if (ex.getRequestMethod().equals("GET")) {
				List<JSONObject> encontradas = new ArrayList<>();
				for (JSONObject entidad : colecciones.get(coleccion)) {
					if (cumple(entidad, parametros.get("query"))) {
						encontradas.add(campos(entidad, parametros.get("fields")));
					}
				}
				// Every match is returned in one response with exceeds_total_count false; limit,
				// offset and order_by, which the Octane REST API uses for paging and sorting, are
				// ignored in this stub.
				responder(ex, 200, lista(encontradas));
			} else if (ex.getRequestMethod().equals("POST") && coleccion.equals("attachments")) {
				responder(ex, 201, lista(List.of(adjuntar(ex))));
			} else if (ex.getRequestMethod().equals("POST")) {
				responder(ex, 201, lista(crear(coleccion, new JSONObject(leer(ex)).getJSONArray("data"))));
			} else if (ex.getRequestMethod().equals("PUT")) {
				responder(ex, 200, lista(actualizar(coleccion, new JSONObject(leer(ex)).getJSONArray("data"))));
			} else {
				// DELETE, which Octane accepts for entities, always gets 405 in this stub.
				responder(ex, 405, error("platform.method_not_allowed", ex.getRequestMethod()));
			}
		} catch (RuntimeException e) {
			responder(ex, 400, error("platform.bad_request", e.toString()));
		}
	}

	private List<JSONObject> crear(String coleccion, JSONArray datos) {
		List<JSONObject> creadas = new ArrayList<>();
		for (int i = 0; i < datos.length(); i++) {
			JSONObject entidad = referenciar(datos.getJSONObject(i));
			entidad.put("id", String.valueOf(siguienteId++));
			if (!entidad.has("type")) {
				entidad.put("type", TIPOS.get(coleccion));
			}
			colecciones.get(coleccion).add(entidad);
			if (coleccion.equals("suite_run")) {
				planificar(entidad);
			}
			creadas.add(entidad);
		}
		return creadas;
	}

	/**
	 * Como el servidor real, crear una Suite Run planifica una Manual Run por cada test de la suite.
	 */
	private void planificar(JSONObject suiteRun) {
		JSONObject suite = buscar("tests", suiteRun.getJSONObject("test").getString("id"));
		JSONArray tests = suite.getJSONObject("tests_in_suite").getJSONArray("data");
		List<JSONObject> runs = new ArrayList<>();
		for (int i = 0; i < tests.length(); i++) {
			JSONObject test = buscar("tests", tests.getJSONObject(i).getString("id"));
			JSONObject run = new JSONObject().put("subtype", "run_manual").put("name", test.getString("name"))
					.put("test_name", test.getString("name")).put("test", referencia(test)).put("parent_suite", referencia(suiteRun))
					.put("native_status", new JSONObject().put("type", "list_node").put("id", "list_node.run_native_status.planned"))
					.put("release", suiteRun.opt("release"));
			runs.addAll(crear("manual_runs", new JSONArray().put(run)));
		}
		suiteRun.put("runs_in_suite", lista(runs).put("data", referencias(runs)));
	}

	private List<JSONObject> actualizar(String coleccion, JSONArray datos) {
		List<JSONObject> actualizadas = new ArrayList<>();
		for (int i = 0; i < datos.length(); i++) {
			JSONObject cambios = referenciar(datos.getJSONObject(i));
			JSONObject entidad = buscar(coleccion, cambios.getString("id"));
			for (String campo : cambios.keySet()) {
				entidad.put(campo, cambios.get(campo));
			}
			actualizadas.add(entidad);
		}
		return actualizadas;
	}

	/**
	 * Guarda el adjunto de la petición multipart del SDK: la parte "entity" con el nombre y el dueño, y
	 * la parte del contenido, de la que se guarda el tamaño.
	 */
	private JSONObject adjuntar(HttpExchange ex) throws IOException {
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "");
		// ISO-8859-1 conserva cada byte como un carácter
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		JSONObject entidad = null;
		int tamano = -1;
		for (String parte : cuerpo.split(Pattern.quote(limite))) {
			int separador = parte.indexOf("\r\n\r\n");
			if (separador < 0) {
				continue;
			}
			String contenido = parte.substring(separador + 4, parte.length() - 2);
			if (parte.substring(0, separador).contains("name=\"entity\"")) {
				entidad = new JSONObject(new String(contenido.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			} else {
				tamano = contenido.length();
			}
		}
		JSONObject adjunto = crear("attachments", new JSONArray().put(entidad)).get(0);
		adjunto.put("size", tamano);
		return adjunto;
	}

	private JSONObject buscar(String coleccion, String id) {
		for (JSONObject entidad : colecciones.get(coleccion)) {
			if (entidad.getString("id").equals(id)) {
				return entidad;
			}
		}
		throw new IllegalArgumentException("No existe " + coleccion + " con id=" + id);
	}

	/**
	 * La query del SDK: términos "(campo EQ 'valor')" o "(campo EQ {(id EQ 'valor')})" unidos con ';' (AND).
	 */
	private static boolean cumple(JSONObject entidad, String query) {
		if (query == null) {
			return true;
		}
		// Only EQ terms joined by ';' are understood; Octane's other operators, such as LT, GT or
		// IN, and '||' for OR, are not, and a term without " EQ " throws and ends in a 400
		// response.
		for (String termino : partir(query.replaceAll("^\"|\"$", ""))) {
			if (!cumpleTermino(entidad, termino.substring(1, termino.length() - 1))) {
				return false;
			}
		}
		return true;
	}

	private static boolean cumpleTermino(JSONObject entidad, String termino) {
		int eq = termino.indexOf(" EQ ");
		String campo = termino.substring(0, eq);
		String valor = termino.substring(eq + 4);
		Object actual = entidad.opt(campo);
		if (valor.startsWith("{")) {
			String subtermino = valor.substring(2, valor.length() - 2);
			for (JSONObject referencia : referenciasDe(actual)) {
				if (cumpleTermino(referencia, subtermino)) {
					return true;
				}
			}
			return false;
		}
		return actual != null && valor.replaceAll("^'|'$", "").replace("\\'", "'").equals(String.valueOf(actual));
	}

	/**
	 * Parte la query por los ';' que no están entre comillas.
	 */
	private static List<String> partir(String query) {
		List<String> terminos = new ArrayList<>();
		boolean comillas = false;
		int inicio = 0;
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '\'') {
				comillas = !comillas;
			} else if (c == ';' && !comillas) {
				terminos.add(query.substring(inicio, i));
				inicio = i + 1;
			}
		}
		terminos.add(query.substring(inicio));
		return terminos;
	}

	private static List<JSONObject> referenciasDe(Object valor) {
		if (!(valor instanceof JSONObject)) {
			return List.of();
		}
		JSONArray datos = ((JSONObject) valor).optJSONArray("data");
		if (datos == null) {
			return List.of((JSONObject) valor);
		}
		List<JSONObject> referencias = new ArrayList<>();
		for (int i = 0; i < datos.length(); i++) {
			referencias.add(datos.getJSONObject(i));
		}
		return referencias;
	}

	/**
	 * Copia la entidad guardando sus referencias como {type, id} y sus multi-referencias como
	 * {total_count, data}.
	 */
	private static JSONObject referenciar(JSONObject entidad) {
		JSONObject copia = new JSONObject();
		for (String campo : entidad.keySet()) {
			Object valor = entidad.get(campo);
			if (valor instanceof JSONObject && ((JSONObject) valor).has("data")) {
				List<JSONObject> multi = referenciasDe(valor);
				valor = new JSONObject().put("total_count", multi.size()).put("data", referencias(multi));
			} else if (valor instanceof JSONObject) {
				valor = referencia((JSONObject) valor);
			}
			copia.put(campo, valor);
		}
		return copia;
	}

	private static JSONObject referencia(JSONObject entidad) {
		return new JSONObject().put("type", entidad.optString("type")).put("id", entidad.getString("id"));
	}

	private static JSONArray referencias(List<JSONObject> entidades) {
		JSONArray data = new JSONArray();
		entidades.forEach(e -> data.put(referencia(e)));
		return data;
	}

	/**
	 * Los campos pedidos, más id y type, o todos si no se piden.
	 */
	private static JSONObject campos(JSONObject entidad, String fields) {
		if (fields == null) {
			return entidad;
		}
		JSONObject parcial = new JSONObject().put("id", entidad.get("id")).put("type", entidad.get("type"));
		for (String campo : Arrays.asList(fields.split(","))) {
			if (entidad.has(campo)) {
				parcial.put(campo, entidad.get(campo));
			}
		}
		return parcial;
	}

	private static JSONObject lista(List<JSONObject> entidades) {
		return new JSONObject().put("total_count", entidades.size()).put("exceeds_total_count", false).put("data", new JSONArray(entidades));
	}

	private static JSONObject error(String codigo, String descripcion) {
		return new JSONObject().put("error_code", codigo).put("description", descripcion);
	}

	private static String leer(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void responder(HttpExchange ex, int estado, JSONObject json) throws IOException {
		Stubs.responder(ex, estado, "application/json", json.toString());
	}
}
