/*
 * Tests OctaneManager against the Octane stub served by ConStubs, both directly and through
 * EgeaCom.reportaResultado. The egeaCom helper writes evidence files and a configuration that
 * auto-reports results and defects, while entidades, runDe and defecto read back what the stub
 * stored. Runs are found by test id: 8001 is the test mapped to TC001 and 8002 belongs to another
 * test.
 */
package tools.octane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.EgeaCom;

import util.ConStubs;
import util.Ficheros;

/**
 * El conector con Octane, contra el stand-in de Octane.
 */
class OctaneManagerTest extends ConStubs {

	private static final String PASSED = "list_node.run_native_status.passed";

	@Test
	void elProgramaDePruebaRecorreElConector() throws Exception {
		System.setProperty("url", stubs.getUrl());
		tools.octane.Test.main(new String[0]);
		JSONObject suiteRun = entidades("suite_run").get(0);
		JSONObject run = runDe("8001");
		// The manual run of test 8001 must hang from the first suite run the program created.
		assertEquals(suiteRun.getString("id"), run.getJSONObject("parent_suite").getString("id"));
		assertEquals(PASSED, run.getJSONObject("native_status").getString("id"));
		assertEquals("phase.defect.opened", defecto("8020").getJSONObject("phase").getString("id"));
		// Defect 8020 already exists in the stub and is moved to phase.defect.opened; index 1 is
		// the defect the program creates, still in phase.defect.new.
		assertEquals("Mi Titulo|phase.defect.new", entidades("defects").get(1).getString("name") + "|"
				+ entidades("defects").get(1).getJSONObject("phase").getString("id"));
	}

	@Test
	void egeaComReportaUnResultadoOKConSusEvidencias() throws Exception {
		EgeaCom egea = egeaCom();
		egea.reportaTraza("TC001", "INFO", "OK", "Paso 1", "");
		egea.reportaResultado("TC001", "OK", egea.getTrazaLog("TC001"), null);
		JSONObject run = runDe("8001");
		assertEquals(PASSED, run.getJSONObject("native_status").getString("id"));
		assertEquals("INFO - OK - Paso 1 - \n", run.getString("description"));
		List<JSONObject> adjuntos = entidades("attachments");
		// Two files sit in evidencias/TC001 but only one attachment is expected, so traza.log must
		// not be uploaded; the 4-byte captura.png is.
		assertEquals(1, adjuntos.size());
		assertEquals("captura.png|4|" + run.getString("id"), adjuntos.get(0).getString("name") + "|" + adjuntos.get(0).getInt("size") + "|"
				+ adjuntos.get(0).getJSONObject("owner_run").getString("id"));
		// An OK result files no defect, so only the defect the stub starts with remains.
		assertEquals(1, entidades("defects").size());
	}

	@Test
	void egeaComReportaUnKOConUnDefectoEnlazado() throws Exception {
		EgeaCom egea = egeaCom();
		// The three-argument form passes null details to the four-argument one.
		egea.reportaResultado("TC001", "KO", "Falla el paso 2");
		JSONObject run = runDe("8001");
		assertEquals("list_node.run_native_status.failed", run.getJSONObject("native_status").getString("id"));
		// Index 1 is the defect filed for the KO, after the one the stub already holds.
		JSONObject defecto = entidades("defects").get(1);
		assertEquals("Falla el paso 2", defecto.getString("description"));
		// The defect must reference both the manual run and its parent suite run.
		assertEquals(List.of(run.getString("id"), run.getJSONObject("parent_suite").getString("id")), ids(defecto.getJSONObject("run")));
		// The defect's test references must be exactly 8001 and 8010, in this order.
		assertEquals(List.of("8001", "8010"), ids(defecto.getJSONObject("test")));
		// La evidencia se sube a la run y al defecto
		assertEquals(defecto.getString("id"), entidades("attachments").get(1).getJSONObject("owner_work_item").getString("id"));
	}

	@Test
	void noReportaEnLaRunDeOtroTest() throws Exception {
		OctaneManager om = new OctaneManager(new EgeaCom(), stubs.getUrl(), "id", "secreto", "1", "2001", "2001", "My test suite", null, null);
		om.crearRun("Ejecución");
		String runOtroTest = runDe("8002").getString("id");
		// Reporting test 8001 into a run that belongs to test 8002 still returns that run's id,
		// but the run stays planned with no description and no test id is recorded.
		assertEquals(runOtroTest, om.reportTestCaseResult("8001", PASSED, "notas", runOtroTest, null));
		assertEquals("list_node.run_native_status.planned", runDe("8002").getJSONObject("native_status").getString("id"));
		assertFalse(runDe("8002").has("description"));
		assertNull(om.getTestId());
	}

	@Test
	void cuentaLasLineasDeLaDescripcionDeUnDefecto() {
		OctaneManager om = new OctaneManager(new EgeaCom(), stubs.getUrl(), "id", "secreto", "1", "2001", "2001", null, null, null);
		// The method must count two lines in the description of defect 8020 as the stub stores it.
		assertEquals(2, om.getCountDescriptionIssue("8020"));
	}

	private EgeaCom egeaCom() throws Exception {
		Files.createDirectories(dir.resolve("evidencias/TC001"));
		Files.write(dir.resolve("evidencias/TC001/captura.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		// Written so the OK test can check that only the PNG evidence is uploaded.
		Files.writeString(dir.resolve("evidencias/TC001/traza.log"), "no se sube");
		EgeaCom egea = new EgeaCom();
		// With a mode other than CF, reportaResultado looks up the external id with an empty test
		// plan id.
		egea.setModo("SF");
		egea.leerConfiguracion(Ficheros.configOctane(dir, stubs.getUrl()));
		return egea;
	}

	private List<JSONObject> entidades(String coleccion) {
		return stubs.getOctane().getEntidades(coleccion);
	}

	private JSONObject defecto(String id) {
		// get() throws if no stored defect has the given id, failing the test.
		return entidades("defects").stream().filter(d -> d.getString("id").equals(id)).findFirst().get();
	}

	private static List<String> ids(JSONObject multiReferencia) {
		JSONArray data = multiReferencia.getJSONArray("data");
		// Reads the ids from the data array of a multi-reference field, keeping their stored
		// order.
		return IntStream.range(0, data.length()).mapToObj(i -> data.getJSONObject(i).getString("id")).collect(Collectors.toList());
	}
}
