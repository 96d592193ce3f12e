package util;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Ficheros que escriben los tests: libros XLS y ficheros de configuración.
 */
public class Ficheros {

	/** Etiquetas de las hojas DATOS_GENERADOS y DATOS_COMPARTIDOS. */
	public static final String[] COLUMNAS_DATOS = {"IDPLANIFICACION", "IDPAQUETE", "EXTERNALID", "IDCONFIGURACION", "SCRIPT", "NOMBREDATO", "VALORDATO"};

	/**
	 * Escribe un libro XLS con una hoja por entrada, en orden, creando la carpeta.
	 */
	public static void libro(Path ruta, Map<String, String[][]> hojas) throws Exception {
		Files.createDirectories(ruta.getParent());
		try (HSSFWorkbook libro = new HSSFWorkbook(); OutputStream salida = Files.newOutputStream(ruta)) {
			for (Map.Entry<String, String[][]> hoja : hojas.entrySet()) {
				Sheet sheet = libro.createSheet(hoja.getKey());
				for (int i = 0; i < hoja.getValue().length; i++) {
					Row row = sheet.createRow(i);
					for (int j = 0; j < hoja.getValue()[i].length; j++) {
						row.createCell(j).setCellValue(hoja.getValue()[i][j]);
					}
				}
			}
			libro.write(salida);
		}
	}

	/**
	 * Escribe carpeta/config.txt con rutaRaiz en la carpeta, ficheroDatos=datos.xls,
	 * ficheroScripts=scripts.xls y las líneas dadas.
	 * @return Ruta del fichero
	 */
	public static String config(Path carpeta, String... lineas) throws Exception {
		Path config = carpeta.resolve("config.txt");
		String raiz = (carpeta + "/").replace("\\", "\\\\");
		Files.writeString(config, "rutaRaiz=" + raiz + "\nficheroDatos=datos.xls\nficheroScripts=scripts.xls\n" + String.join("\n", lineas) + "\n");
		return config.toString();
	}

	/**
	 * Escribe carpeta/src/scripts.xls, con TC001 asociado al test 8001, y un config.txt que reporta
	 * resultados y defectos al stand-in de Octane de la URL dada, con las líneas dadas.
	 * @return Ruta del fichero de configuración
	 */
	public static String configOctane(Path carpeta, String url, String... lineas) throws Exception {
		libro(carpeta.resolve("src/scripts.xls"), Map.of("SCRIPTS", new String[][] {{"SCRIPT", "EXTERNALID"}, {"TC001", "8001"}}));
		String[] octane = {"gestorCPs=OCTANE", "gestorBugs=OCTANE", "autoReportResultadoCPs=S", "autoReportResultadoBugs=S",
				"OCTANE.url=" + url, "OCTANE.clientId=id", "OCTANE.clientSecret=secreto", "OCTANE.sharedSpace=1", "OCTANE.workspace=2001",
				"OCTANE.release=2001", "OCTANE.testSuite=My test suite", "OCTANE.appModule=Proyecto con acénto", String.join("\n", lineas)};
		return config(carpeta, octane);
	}
}
