package util;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.Stubs;

/**
 * Base de los tests que arrancan los stand-ins en un puerto libre, con una carpeta temporal.
 */
public abstract class ConStubs {

	@TempDir
	protected Path dir;
	protected Stubs stubs;

	@BeforeEach
	void arrancarStubs() throws Exception {
		stubs = new Stubs(0);
	}

	@AfterEach
	void pararStubs() {
		stubs.parar();
	}

	/**
	 * @return La primera Manual Run del test en el stand-in de Octane
	 */
	protected JSONObject runDe(String idTest) {
		return stubs.getOctane().getEntidades("manual_runs").stream().filter(r -> r.getJSONObject("test").getString("id").equals(idTest))
				.findFirst().get();
	}
}
