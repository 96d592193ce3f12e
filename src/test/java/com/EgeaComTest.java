/*
 * Unit tests of EgeaCom that need no server: loading the configuration file and one manager's
 * dotted properties, per-CP trace buffering, extension parsing, and reading the execution context
 * from system properties. Each test builds its own EgeaCom, and any file it writes goes into a
 * JUnit temporary folder.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.Ficheros;

class EgeaComTest {

	@TempDir
	Path dir;

	@Test
	void leeLaConfiguracionYLasPropiedadesDeUnGestor() throws Exception {
		EgeaCom egea = new EgeaCom();
		// The mode is set before leerConfiguracion so the last assertion shows that loading the
		// configuration leaves it as the script set it.
		egea.setModo("SF");
		// The accented value checks that the file is read as UTF-8, and getPropiedad("OCTANE",
		// "appModule") looks up the key OCTANE.appModule.
		egea.leerConfiguracion(Ficheros.config(dir, "gestorCPs=OCTANE", "autoReportResultadoBugs=N", "OCTANE.appModule=Proyecto con acénto"));
		assertEquals("OCTANE", egea.getGestorCPs());
		assertEquals("N", egea.getAutoReportResultadoBugs());
		assertEquals("Proyecto con acénto", egea.getPropiedad("OCTANE", "appModule"));
		assertEquals("SF", egea.getModo());
	}

	@Test
	void guardaLasTrazasDeCadaCP() throws Exception {
		EgeaCom egea = new EgeaCom();
		egea.reportaTraza("TC001", "INFO", "OK", "Paso 1", "");
		egea.reportaTraza("TC002", "INFO", "OK", "Otro CP", "");
		// TC001 gets a second line after a TC002 trace, so its log must hold only its own two
		// lines in call order, each with a trailing " - " from the empty tipo.
		egea.reportaTraza("TC001", "ERROR", "KO", "Paso 2", "");
		assertEquals("INFO - OK - Paso 1 - \nERROR - KO - Paso 2 - \n", egea.getTrazaLog("TC001"));
		// A CP with no traces yields an empty string rather than null.
		assertEquals("", egea.getTrazaLog("TC003"));
	}

	@Test
	void obtieneLaExtension() {
		EgeaCom egea = new EgeaCom();
		assertEquals("png", egea.getExtension("captura.1.png"));
		assertEquals("", egea.getExtension("captura"));
	}

	@Test
	void leeElContextoDeLasPropiedadesDelSistema() throws Exception {
		System.setProperty("idConf", "C1");
		System.setProperty("idPlanif", "P1");
		System.setProperty("idPaq", "Q1");
		System.setProperty("modoEjecucion", "N");
		try {
			Contexto contexto = new Contexto("", "");
			contexto.readContextoEjecucion();
			assertEquals("C1|P1|Q1|N", contexto.getIdConfiguracion() + "|" + contexto.getIdPlanificacion() + "|" + contexto.getIdPaquete() + "|" + contexto.getModoEjecucion());
		} finally {
			// Cleared in finally so a failed assertion does not leak these properties into later
			// tests in the same JVM.
			for (String propiedad : new String[] {"idConf", "idPlanif", "idPaq", "modoEjecucion"}) {
				System.clearProperty(propiedad);
			}
		}
	}
}
