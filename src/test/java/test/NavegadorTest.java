/*
 * Browser tests that drive a real ChromeDriver against the stub server started by ConStubs. One
 * runs the TC001 script end to end and inspects the run it reported; the other captures a
 * screenshot through EgeaCom and checks that it is stored on disk and uploaded with the result.
 * TC001 gets its configuration through the config and url system properties, which are cleared
 * after each test.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import com.EgeaCom;

import stubs.Stubs;
import util.ConStubs;
import util.Ficheros;

/**
 * TC001 y las evidencias con un ChromeDriver real (el chromium de Debian, bajo Xvfb), contra los
 * stand-ins.
 */
class NavegadorTest extends ConStubs {

	@BeforeEach
	void preparar() {
		// Keeps a chromedriver path given on the command line and otherwise falls back to
		// /usr/bin/chromedriver.
		System.setProperty("webdriver.chrome.driver", System.getProperty("webdriver.chrome.driver", "/usr/bin/chromedriver"));
	}

	@AfterEach
	void limpiar() {
		System.clearProperty("config");
		System.clearProperty("url");
	}

	@Test
	void tc001BuscaYReportaOK() throws Exception {
		System.setProperty("config", Ficheros.configOctane(dir, stubs.getUrl()));
		System.setProperty("url", stubs.getUrl() + Stubs.BUSCADOR);
		TC001.main(new String[0]);
		// Test 8001 is the one configOctane maps to TC001, so its manual run holds TC001's result.
		JSONObject run = runDe("8001");
		assertEquals("list_node.run_native_status.passed", run.getJSONObject("native_status").getString("id"));
		assertTrue(run.getString("description").contains("INFO - OK - Write 'virgin telecom' in the search box - \n"));
		// The run description is the trace log, so the last step's line must close it, including
		// its newline.
		assertTrue(run.getString("description").endsWith("INFO - OK - Results for 'virgin telecom' are correctly shown - \n"));
	}

	@Test
	void capturaLaEvidenciaYLaSubeConElResultado() throws Exception {
		EgeaCom egea = new EgeaCom();
		egea.setModo("SF");
		egea.leerConfiguracion(Ficheros.configOctane(dir, stubs.getUrl()));
		ChromeOptions opciones = new ChromeOptions();
		opciones.addArguments("--no-sandbox");
		WebDriver driver = new ChromeDriver(opciones);
		try {
			driver.get(stubs.getUrl() + Stubs.BUSCADOR + "?q=prueba");
			// The driver must be set before capturarEvidencia, which casts it to TakesScreenshot.
			egea.setDriver(driver);
			egea.capturarEvidencia("TC001", "resultados");
		} finally {
			// Quitting in finally ends the browser process even when the capture throws.
			driver.quit();
		}
		Path png = dir.resolve("evidencias/TC001/resultados.png");
		// A PNG file starts with the byte 0x89 followed by the letters PNG, so this proves an
		// image was written.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png), 4));
		egea.reportaResultado("TC001", "OK", egea.getTrazaLog("TC001"));
		List<JSONObject> adjuntos = stubs.getOctane().getEntidades("attachments");
		// The attachment's size must match the file on disk and its owner must be test 8001's run,
		// showing that reportaResultado uploads files from evidencias/TC001.
		assertEquals("resultados.png|" + Files.size(png) + "|" + runDe("8001").getString("id"), adjuntos.get(0).getString("name") + "|"
				+ adjuntos.get(0).getInt("size") + "|" + adjuntos.get(0).getJSONObject("owner_run").getString("id"));
	}
}
