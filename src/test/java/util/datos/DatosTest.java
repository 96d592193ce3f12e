/*
 * Tests Datos in SF mode against .xls workbooks written under a JUnit temporary folder. Before
 * each test, the same DATOS, DATOS_GENERADOS and DATOS_COMPARTIDOS sheets are written to two
 * workbooks, with a SCRIPTS workbook beside them. The configuration built from that folder is read
 * into EgeaCom, and Datos is initialised from the same configuration. The tests then read data by
 * label and by name, write generated and shared rows, and reopen the workbooks with XLSManager to
 * see which file each write reached and in which row.
 */
package util.datos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.EgeaCom;

import util.Ficheros;
import util.xls.XLSManager;

/**
 * Datos en modo SF, sobre libros escritos en una carpeta temporal.
 */
class DatosTest {

	@TempDir
	Path dir;
	EgeaCom egea;
	Datos datos;

	@BeforeEach
	void preparar() throws Exception {
		Map<String, String[][]> hojas = new LinkedHashMap<>();
		// Row 1 has no script, and row 2 writes the script with a lowercase first letter, so the
		// first test exercises both the skipping of empty rows and the case rule when matching
		// scripts.
		hojas.put("DATOS", new String[][] {{"SCRIPT", "NOMBREDATO", "DATO", "USUARIO"}, {"", "", "", ""}, {"tC001", "clave", "valor1", "ana"}, {"TC001", "otra", "valor2", "luis"}});
		hojas.put("DATOS_GENERADOS", new String[][] {Ficheros.COLUMNAS_DATOS});
		hojas.put("DATOS_COMPARTIDOS", new String[][] {Ficheros.COLUMNAS_DATOS});
		Ficheros.libro(dir.resolve("datos.xls"), hojas);
		// The sheets are written both at the root and under src because the writing test shows
		// generated rows landing in src/datos.xls and shared rows in the root datos.xls.
		Ficheros.libro(dir.resolve("src/datos.xls"), hojas);
		// TC002 comes before TC001, so the last test's external id 8001 shows that the lookup
		// searches by script rather than taking the first row.
		Ficheros.libro(dir.resolve("src/scripts.xls"), Map.of("SCRIPTS", new String[][] {{"SCRIPT", "EXTERNALID"}, {"TC002", "8002"}, {"TC001", "8001"}}));
		String config = Ficheros.config(dir);
		egea = new EgeaCom();
		egea.setModo("SF");
		egea.leerConfiguracion(config);
		datos = new Datos();
		datos.inicializarDatos(egea, config);
	}

	@Test
	void leeElDatoPorEtiquetaYPorNombre() throws Exception {
		// El script se compara con la primera letra en mayúscula, gana la primera fila y se salta la fila sin script
		assertEquals("ana", datos.getDatoPrueba("TC001", "USUARIO"));
		assertEquals("valor2", datos.getDatoPruebaCompartido("TC001", "otra"));
		// TC002 has no row in DATOS, so an unknown script gives an empty string rather than null.
		assertEquals("", datos.getDatoPruebaCompartido("TC002", "otra"));
	}

	@Test
	void escribeDatosTrasLaUltimaFila() throws Exception {
		datos.escribirDato("P1", "TC001", "generado");
		datos.escribirDatoCompartido("P1", "TC001", "n", "v1");
		datos.escribirDatoCompartido("P2", "TC002", "m", "v2");
		XLSManager generados = new XLSManager(dir.resolve("src/datos.xls").toString(), "DATOS_GENERADOS");
		// One write to a sheet that holds only the header counts as one row, so the header is not
		// counted and the first data row is at index 1.
		assertEquals(1, generados.getNumFilas());
		// Columns 0, 4 and 6 hold the first argument, the script and the value; the other columns
		// are not checked here.
		assertEquals("P1|TC001|generado", generados.getCellData(1, 0) + "|" + generados.getCellData(1, 4) + "|" + generados.getCellData(1, 6));
		XLSManager compartidos = new XLSManager(dir.resolve("datos.xls").toString(), "DATOS_COMPARTIDOS");
		// Two shared writes give two rows, with the second one in row 2, so each write appends
		// after the last row instead of replacing the first.
		assertEquals(2, compartidos.getNumFilas());
		assertEquals("P2|TC002|m|v2", compartidos.getCellData(2, 0) + "|" + compartidos.getCellData(2, 4) + "|" + compartidos.getCellData(2, 5) + "|" + compartidos.getCellData(2, 6));
	}

	@Test
	void leeElDatoCompartidoMasReciente() throws Exception {
		datos.escribirDatoCompartidoDB("TC001", "n", "v1");
		datos.escribirDatoCompartidoDB("TC001", "n", "v2");
		// Two writes for the same script and name leave the later value, "v2", as the one read
		// back; an unknown name gives "".
		assertEquals("v2", datos.obtenerDatoCompartidoDB("TC001", "n"));
		assertEquals("", datos.obtenerDatoCompartidoDB("TC001", "otro"));
	}

	@Test
	void escribeElDatoGeneradoConElExternalId() throws Exception {
		egea.escribirDatoGenerado("TC001", "pedido", "123");
		XLSManager generados = new XLSManager(dir.resolve("src/datos.xls").toString(), "DATOS_GENERADOS");
		StringBuilder fila = new StringBuilder();
		for (int col = 0; col < 7; col++) {
			fila.append(generados.getCellData(1, col)).append("|");
		}
		// All seven columns are read: those the call does not supply hold "---", and column 2
		// holds 8001, the external id of TC001 from scripts.xls.
		assertEquals("---|---|8001|---|TC001|pedido|123|", fila.toString());
	}
}
