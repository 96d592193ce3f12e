package com;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

import tools.octane.OctaneManager;
import util.datos.Datos;
import util.http.HTTP;
import util.report.Verbose;

/**
 * Fachada que usan los scripts de prueba: configuración, trazas, evidencias,
 * datos de prueba y reporte de resultados, por id de CP.
 */
public class EgeaCom implements IEgeaCom {

	private static final String OCTANE = "OCTANE";
	private static final String SI = "S";

	private HTTP http = new HTTP();
	private Contexto contexto = new Contexto("", "");
	private Configuracion configuracion = new Configuracion();
	private Datos datos = new Datos();
	private String gestorCPs;
	private String gestorBugs;
	private String modo;
	private String autoReportResultadoCPs;
	private String autoReportResultadoBugs;
	private String scriptsYaReportanResultadosCPs;
	private String scriptsYaReportanResultadosBugs;
	private Verbose verbose = new Verbose();
	private WebDriver driver;
	// Trazas de cada CP, una línea por paso
	private HashMap<String, List<String>> trazas = new HashMap<>();
	// Se crea en el primer reporte, para que los resultados de una ejecución compartan Suite Run
	private OctaneManager octaneManager;

	// Getters & Setters.
	public HTTP getHttp() {
		return http;
	}
	public void setHttp(HTTP http) {
		this.http = http;
	}
	public Contexto getContexto() {
		return contexto;
	}
	public void setContexto(Contexto contexto) {
		this.contexto = contexto;
	}
	public Configuracion getConfiguracion() {
		return configuracion;
	}
	public void setConfiguracion(Configuracion configuracion) {
		this.configuracion = configuracion;
	}
	public String getGestorCPs() {
		return gestorCPs;
	}
	public void setGestorCPs(String gestorCPs) {
		this.gestorCPs = gestorCPs;
	}
	public String getGestorBugs() {
		return gestorBugs;
	}
	public void setGestorBugs(String gestorBugs) {
		this.gestorBugs = gestorBugs;
	}
	public String getModo() {
		return modo;
	}
	public void setModo(String modo) {
		this.modo = modo;
	}
	public String getAutoReportResultadoCPs() {
		return autoReportResultadoCPs;
	}
	public void setAutoReportResultadoCPs(String autoReportResultadoCPs) {
		this.autoReportResultadoCPs = autoReportResultadoCPs;
	}
	public String getAutoReportResultadoBugs() {
		return autoReportResultadoBugs;
	}
	public void setAutoReportResultadoBugs(String autoReportResultadoBugs) {
		this.autoReportResultadoBugs = autoReportResultadoBugs;
	}
	public String getScriptsYaReportanResultadosCPs() {
		return scriptsYaReportanResultadosCPs;
	}
	public void setScriptsYaReportanResultadosCPs(String scriptsYaReportanResultadosCPs) {
		this.scriptsYaReportanResultadosCPs = scriptsYaReportanResultadosCPs;
	}
	public String getScriptsYaReportanResultadosBugs() {
		return scriptsYaReportanResultadosBugs;
	}
	public void setScriptsYaReportanResultadosBugs(String scriptsYaReportanResultadosBugs) {
		this.scriptsYaReportanResultadosBugs = scriptsYaReportanResultadosBugs;
	}
	public Verbose getVerbose() {
		return verbose;
	}
	public void setVerbose(Verbose verbose) {
		this.verbose = verbose;
	}
	public void setDriver(WebDriver driver) {
		this.driver = driver;
	}

	// Interface.

	/**
	 * Lee el fichero de configuración, el contexto de ejecución e inicializa los datos.
	 * El modo se mantiene tal como lo fijó el script.
	 * @param rutaArchivo Ruta del fichero de configuración
	 * @throws Exception
	 */
	public void leerConfiguracion(String rutaArchivo) throws Exception {
		configuracion.leerConfiguracion(rutaArchivo);
		gestorCPs = configuracion.getPropiedad("gestorCPs");
		gestorBugs = configuracion.getPropiedad("gestorBugs");
		autoReportResultadoCPs = configuracion.getPropiedad("autoReportResultadoCPs");
		autoReportResultadoBugs = configuracion.getPropiedad("autoReportResultadoBugs");
		scriptsYaReportanResultadosCPs = configuracion.getPropiedad("scriptsYaReportanResultadosCPs");
		scriptsYaReportanResultadosBugs = configuracion.getPropiedad("scriptsYaReportanResultadosBugs");
		contexto = new Contexto(configuracion.getRutaRaiz(), configuracion.getFicheroContexto());
		contexto.readContextoEjecucion();
		datos.inicializarDatos(this, rutaArchivo);
	}

	/**
	 * Obtiene la propiedad "gestor.nombre" de la configuración.
	 * @param gestor Gestor, por ejemplo OCTANE
	 * @param nombre Nombre de la propiedad
	 * @return Valor de la propiedad, null si no está
	 * @throws Exception
	 */
	public String getPropiedad(String gestor, String nombre) throws Exception {
		return configuracion.getPropiedad(gestor + "." + nombre);
	}

	/**
	 * Añade una línea a la traza del CP y la muestra por el verbose.
	 * @param idCP Id del CP
	 * @param nivel Nivel de la traza, por ejemplo INFO
	 * @param estado Estado del paso, por ejemplo OK
	 * @param message Descripción del paso
	 * @param tipo Información adicional
	 * @throws Exception
	 */
	public void reportaTraza(String idCP, String nivel, String estado, String message, String tipo) throws Exception {
		String linea = nivel + " - " + estado + " - " + message + " - " + tipo;
		trazas.computeIfAbsent(idCP, k -> new ArrayList<>()).add(linea);
		verbose.reportMsg(idCP + " - " + linea);
	}

	/**
	 * Guarda la captura de pantalla del navegador como evidencias/idCP/nombreCaptura.png bajo la ruta raíz.
	 * @param idCP Id del CP
	 * @param nombreCaptura Nombre de la captura, sin extensión
	 * @throws Exception
	 */
	public void capturarEvidencia(String idCP, String nombreCaptura) throws Exception {
		File carpeta = getRutaEvidencias(idCP);
		carpeta.mkdirs();
		File captura = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
		Files.copy(captura.toPath(), new File(carpeta, nombreCaptura + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Igual que la forma de cuatro argumentos, sin detalles.
	 */
	public void reportaResultado(String idCP, String resultado, String notas) throws Exception {
		reportaResultado(idCP, resultado, notas, null);
	}

	/**
	 * @param idCP Id del CP
	 * @return Las líneas de la traza del CP, cada una terminada en salto de línea
	 * @throws Exception
	 */
	public String getTrazaLog(String idCP) throws Exception {
		StringBuilder log = new StringBuilder();
		for (String linea : trazas.getOrDefault(idCP, new ArrayList<>())) {
			log.append(linea).append("\n");
		}
		return log.toString();
	}

	/**
	 * @param idCP Id del CP
	 * @param nombreDato Etiqueta en el fichero de datos
	 * @return Valor del dato de prueba
	 * @throws Exception
	 */
	public String getDatoPrueba(String idCP, String nombreDato) throws Exception {
		return datos.getDatoPrueba(idCP, nombreDato);
	}

	/**
	 * @param idPlanif Id de la planificación
	 * @return Nombres de las variables globales de la planificación
	 * @throws Exception
	 */
	public String[] getListaVariablesGlobalesPlanificacion(String idPlanif) throws Exception {
		return http.get(getPeticion("getListaVariablesGlobalesPlanificacion") + "&idPlanif=" + idPlanif).split(";");
	}

	/**
	 * @param idPlanif Id de la planificación
	 * @param nombreVar Nombre de la variable global
	 * @return Valor de la variable global
	 * @throws Exception
	 */
	public String getValorVariableGlobal(String idPlanif, String nombreVar) throws Exception {
		return http.get(getPeticion("getValorVariableGlobal") + "&idPlanif=" + idPlanif + "&n=" + URLEncoder.encode(nombreVar, "UTF-8"));
	}

	/**
	 * @param idCP Id del CP
	 * @return Si el CP ancestro terminó OK en la planificación del contexto
	 * @throws Exception
	 */
	public boolean isResultadoOKCPAncestro(String idCP) throws Exception {
		return Boolean.parseBoolean(http.get(getPeticion("isResultadoOKCPAncestro") + "&idPlanif=" + contexto.getIdPlanificacion() + "&script=" + idCP).trim());
	}

	/**
	 * Escribe un dato generado por el CP.
	 * @param idCP Id del CP
	 * @param nombreDato Nombre del dato
	 * @param valor Valor del dato
	 * @throws Exception
	 */
	public void escribirDatoGenerado(String idCP, String nombreDato, String valor) throws Exception {
		datos.escribirDatoGeneradoDB(idCP, nombreDato, valor);
	}

	/**
	 * Reporta el resultado del CP al gestor de CPs y, si es KO, un defecto al gestor de defectos.
	 * @param idCP Id del CP
	 * @param resultado OK, KO...
	 * @param notas Notas del resultado y del defecto, por ejemplo la traza
	 * @param details Detalles del defecto, puede ser null
	 * @throws Exception
	 */
	public void reportaResultado(String idCP, String resultado, String notas, HashMap<String, String> details) throws Exception {
		String rutaEvidencias = getRutaEvidencias(idCP).getPath();
		if (OCTANE.equals(gestorCPs) && SI.equals(autoReportResultadoCPs)) {
			String idTestPlan = "CF".equals(modo) ? datos.getIdTestPlanPlanificacion(contexto.getIdPlanificacion()) : "";
			getOctaneManager().reportaResultado(datos.getExternalIdCP(idCP, idTestPlan), notas, resultado, rutaEvidencias, null);
		}
		if ("KO".equals(resultado) && OCTANE.equals(gestorBugs) && SI.equals(autoReportResultadoBugs)) {
			OctaneManager om = getOctaneManager();
			String idDefecto = om.reportaDefecto("Fallo en el CP " + idCP, notas, details, rutaEvidencias);
			om.linkDefectToRuns(idDefecto, om.getSuiteRunId(), om.getTestRunId());
			om.linkDefectToTests(idDefecto, om.getTestSuiteId(), om.getTestId());
		}
	}

	/**
	 * @param str Nombre de fichero
	 * @return El texto tras el último punto, "" si no hay punto
	 */
	public String getExtension(String str) {
		int punto = str.lastIndexOf('.');
		return punto == -1 ? "" : str.substring(punto + 1);
	}

	/**
	 * Crea una versión de ejecución del test plan de la planificación.
	 * @param token Token de la sesión
	 * @param idPlanificacion Id de la planificación
	 * @return Respuesta del servidor, "" si falla
	 */
	public String crearVersionEjecucionTestPlan(String token, String idPlanificacion) {
		String resultado = "";
		try {
			resultado = http.get(getPeticion("crearVersionEjecucionTestPlan") + "&token=" + token + "&idPlanif=" + idPlanificacion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	private String getPeticion(String servicio) {
		return "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() + "?s=" + servicio;
	}

	private File getRutaEvidencias(String idCP) {
		return new File(new File(configuracion.getRutaRaiz(), "evidencias"), idCP);
	}

	private OctaneManager getOctaneManager() throws Exception {
		if (octaneManager == null) {
			octaneManager = new OctaneManager(this, getPropiedad(OCTANE, "url"), getPropiedad(OCTANE, "clientId"),
					getPropiedad(OCTANE, "clientSecret"), getPropiedad(OCTANE, "sharedSpace"), getPropiedad(OCTANE, "workspace"),
					getPropiedad(OCTANE, "release"), getPropiedad(OCTANE, "testSuite"), getPropiedad(OCTANE, "suiteRun"),
					getPropiedad(OCTANE, "appModule"));
		}
		return octaneManager;
	}
}
