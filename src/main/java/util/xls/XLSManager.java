package util.xls;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Lee y escribe una hoja de un libro XLS. La fila 0 contiene las etiquetas de
 * las columnas.
 */
public class XLSManager {

	// Columnas de las hojas DATOS_GENERADOS y DATOS_COMPARTIDOS
	private static final int COL_IDPLANIFICACION = 0;
	private static final int COL_SCRIPT = 4;
	private static final int COL_NOMBREDATO = 5;
	private static final int COL_DATO = 6;

	private final String ruta;
	private final Workbook libro;
	private final Sheet hoja;
	private final DataFormatter formato = new DataFormatter();
	private int filaActual;

	/**
	 * Abre la hoja por su posición.
	 * @param ruta Ruta del fichero XLS
	 * @param hoja Posición de la hoja, desde 0
	 * @throws Exception Si no se puede leer el fichero
	 */
	public XLSManager(String ruta, int hoja) throws Exception {
		this.ruta = ruta;
		this.libro = abrir(ruta);
		this.hoja = libro.getSheetAt(hoja);
	}

	/**
	 * Abre la hoja por su nombre.
	 * @param ruta Ruta del fichero XLS
	 * @param hoja Nombre de la hoja
	 * @throws Exception Si no se puede leer el fichero
	 */
	public XLSManager(String ruta, String hoja) throws Exception {
		this.ruta = ruta;
		this.libro = abrir(ruta);
		this.hoja = libro.getSheet(hoja);
	}

	private static Workbook abrir(String ruta) throws Exception {
		try (InputStream entrada = new FileInputStream(ruta)) {
			return new HSSFWorkbook(entrada);
		}
	}

	/**
	 * @return Índice de la última fila (la fila 0 es la de etiquetas)
	 */
	public int getNumFilas() {
		return hoja.getLastRowNum();
	}

	/**
	 * @return Número de columnas de la fila de etiquetas
	 */
	public int getNumColumnas() {
		Row etiquetas = hoja.getRow(0);
		return etiquetas == null ? 0 : etiquetas.getLastCellNum();
	}

	/**
	 * Selecciona la fila que leerá getCellData(etiqueta).
	 * @param fila Índice de la fila
	 */
	public void setFilaActual(int fila) {
		this.filaActual = fila;
	}

	/**
	 * Obtiene el valor de la fila actual en la columna con la etiqueta dada.
	 * @param etiqueta Etiqueta de la columna en la fila 0
	 * @return Valor de la celda, "" si está vacía o no existe la etiqueta
	 */
	public String getCellData(String etiqueta) {
		for (int col = 0; col < getNumColumnas(); col++) {
			if (getCellData(0, col).equals(etiqueta)) {
				return getCellData(filaActual, col);
			}
		}
		return "";
	}

	/**
	 * Obtiene el valor de una celda como texto.
	 * @param fila Índice de la fila
	 * @param col Índice de la columna
	 * @return Valor de la celda, "" si está vacía
	 */
	public String getCellData(int fila, int col) {
		Row row = hoja.getRow(fila);
		Cell celda = row == null ? null : row.getCell(col);
		return celda == null ? "" : formato.formatCellValue(celda);
	}

	/**
	 * Escribe un texto en una celda, creando la fila o la celda, y guarda el fichero.
	 * @param fila Índice de la fila
	 * @param col Índice de la columna
	 * @param valor Texto a escribir
	 * @throws Exception Si no se puede guardar el fichero
	 */
	public void setCellData(int fila, int col, String valor) throws Exception {
		Row row = hoja.getRow(fila);
		if (row == null) {
			row = hoja.createRow(fila);
		}
		Cell celda = row.getCell(col);
		if (celda == null) {
			celda = row.createCell(col);
		}
		celda.setCellValue(valor);
		try (OutputStream salida = new FileOutputStream(ruta)) {
			libro.write(salida);
		}
	}

	/**
	 * Escribe el id de la planificación (columna 0).
	 * @param fila Índice de la fila
	 * @param valor Id de la planificación
	 * @throws Exception Si no se puede guardar el fichero
	 */
	public void setIdPlanificacion(int fila, String valor) throws Exception {
		setCellData(fila, COL_IDPLANIFICACION, valor);
	}

	/**
	 * Escribe el nombre del script (columna 4).
	 * @param fila Índice de la fila
	 * @param valor Nombre del script
	 * @throws Exception Si no se puede guardar el fichero
	 */
	public void setScript(int fila, String valor) throws Exception {
		setCellData(fila, COL_SCRIPT, valor);
	}

	/**
	 * Escribe el nombre del dato (columna 5).
	 * @param fila Índice de la fila
	 * @param valor Nombre del dato
	 * @throws Exception Si no se puede guardar el fichero
	 */
	public void setNombreDato(int fila, String valor) throws Exception {
		setCellData(fila, COL_NOMBREDATO, valor);
	}

	/**
	 * Escribe el valor del dato (columna 6).
	 * @param fila Índice de la fila
	 * @param valor Valor del dato
	 * @throws Exception Si no se puede guardar el fichero
	 */
	public void setDato(int fila, String valor) throws Exception {
		setCellData(fila, COL_DATO, valor);
	}
}
