/*
 * Tests Datos and EgeaCom in CF mode, where they call over HTTP the loopback server that ConStubs
 * starts and exposes as stubs, together with dir and runDe. Before each test, the plan, package
 * and configuration ids are set as system properties, and a configuration pointing both the Octane
 * calls and the /egea endpoint at that server is written and read. After each test the properties
 * are cleared so they cannot leak into other tests. The expected values come from the server's
 * JSON data and from what it keeps in memory between calls.
 */
package util.datos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.EgeaCom;

import stubs.Stubs;
import util.ConStubs;
import util.Ficheros;

/**
 * Modo CF: Datos y EgeaCom contra el stand-in del servidor de gestión de pruebas, con los ids del
 * contexto en las propiedades del sistema.
 */
class ModoCFTest extends ConStubs {

	/**
	 * The array holds name and value pairs, so both loops step by two: idPlanif=100, idPaq=7 and
	 * idConf=3.
	 */
	private static final String[] CONTEXTO = {"idPlanif", "100", "idPaq", "7", "idConf", "3"};

	EgeaCom egea;
	String config;

	@BeforeEach
	void preparar() throws Exception {
		for (int i = 0; i < CONTEXTO.length; i += 2) {
			System.setProperty(CONTEXTO[i], CONTEXTO[i + 1]);
		}
		// Besides the Octane URL, three key=value lines send the management calls to the same host
		// and port under the /egea path.
		config = Ficheros.configOctane(dir, stubs.getUrl(), "servidor=127.0.0.1", "puertoServidor=" + stubs.getPuerto(),
				"endpointEgea=" + Stubs.ENDPOINT_EGEA);
		egea = new EgeaCom();
		egea.setModo("CF");
		egea.leerConfiguracion(config);
	}

	@AfterEach
	void limpiar() {
		for (int i = 0; i < CONTEXTO.length; i += 2) {
			System.clearProperty(CONTEXTO[i]);
		}
	}

	@Test
	void escribeYLeeUnDatoCompartido() throws Exception {
		Datos datos = new Datos();
		datos.inicializarDatos(egea, config);
		// The name has a space, an accent and an ampersand; if it were not URL-encoded, the
		// ampersand would split it into two parameters when the server splits the query on '&'.
		datos.escribirDatoCompartidoDB("TC001", "código & más", "valor uno");
		datos.escribirDatoCompartidoDB("TC001", "código & más", "valor dos");
		assertEquals("valor dos", datos.obtenerDatoCompartidoDB("TC001", "código & más"));
		// The server keys shared data by plan, package, script and name, so TC002 finds nothing
		// and the read gives "".
		assertEquals("", datos.obtenerDatoCompartidoDB("TC002", "código & más"));
	}

	@Test
	void escribeElDatoGeneradoConElExternalId() throws Exception {
		// La planificación se fija después de leer la configuración
		System.clearProperty("idPlanif");
		// The configuration is read while idPlanif is missing, so the 100 checked below can only
		// come from reading the property when the write is made.
		egea.leerConfiguracion(config);
		System.setProperty("idPlanif", "100");
		egea.escribirDatoGenerado("TC001", "pedido", "123");
		// Generated writes are kept in order of arrival; index 0 is the single write made above.
		Map<String, String> generado = stubs.getEgea().getGenerados().get(0);
		assertEquals("100|7|TC001|8001|pedido|123", generado.get("idPlanif") + "|" + generado.get("idPaq") + "|" + generado.get("script") + "|"
				+ generado.get("extId") + "|" + generado.get("n") + "|" + generado.get("v"));
	}

	@Test
	void leeLasVariablesGlobales() throws Exception {
		// The server returns the plan's variable names sorted and joined with ';', and they come
		// back here as an array in that order.
		assertArrayEquals(new String[] {"URL_ENTORNO", "USUARIO"}, egea.getListaVariablesGlobalesPlanificacion("100"));
		assertEquals("ana garcía", egea.getValorVariableGlobal("100", "USUARIO"));
	}

	@Test
	void compruebaElResultadoDelCPAncestro() throws Exception {
		// The answer depends on the ancestor that egea.json assigns to each script and on whether
		// that ancestor's result in plan 100 is "OK".
		assertTrue(egea.isResultadoOKCPAncestro("TC002"));
		assertFalse(egea.isResultadoOKCPAncestro("TC004"));
	}

	@Test
	void creaUnaVersionNuevaEnCadaLlamada() {
		// Each call adds one to the stored version of plan 100, so the calls give consecutive
		// numbers; plan 999 is absent from the data, the server answers 400, and the result is an
		// empty string.
		assertEquals("500-2", egea.crearVersionEjecucionTestPlan("token", "100"));
		assertEquals("500-3", egea.crearVersionEjecucionTestPlan("token", "100"));
		assertEquals("", egea.crearVersionEjecucionTestPlan("token", "999"));
	}

	@Test
	void reportaElResultadoConElExternalIdDelServidor() throws Exception {
		egea.reportaResultado("TC001", "OK", "traza");
		// After an OK report, the Octane run that ConStubs finds for external id 8001 must carry
		// the passed native status.
		assertEquals("list_node.run_native_status.passed", runDe("8001").getJSONObject("native_status").getString("id"));
	}
}
