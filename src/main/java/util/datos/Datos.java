package util.datos;

import com.Configuracion;
import com.Contexto;
import com.EgeaCom;

import java.io.File;
import java.net.URLEncoder;

import util.http.HTTP;
import util.xls.XLSManager;

/**
 * Reads and writes test data held in XLS files or, in CF mode, on the server named in the
 * configuration. inicializarDatos must run first, because it sets egea and the paths the other
 * methods use.
 */
public class Datos {
	private String rutaRaiz;
	private String ficheroDatos;
	private String ficheroScripts;
	private HTTP http;
	private EgeaCom egea;
	private Configuracion configuracion;
    // Contexto de ejecución
    private Contexto contexto;    
	
	public Datos(){
		configuracion = new Configuracion();
		contexto = new Contexto("","");
		http = new HTTP();
	}
	
	/**
	 * @param egea
	 * @param ficheroConf
	 * @throws Exception
	 */
	public void inicializarDatos(EgeaCom egea, String ficheroConf) throws Exception{
		this.egea = egea;
		
		configuracion.leerConfiguracion(ficheroConf);
		contexto.readContextoEjecucion();
		
        this.rutaRaiz = configuracion.getRutaRaiz();
        this.ficheroDatos = configuracion.getFicheroDatos();
        this.ficheroScripts = configuracion.getFicheroScripts();
	}
	
	/**
	 * Obtenemos del fichero de datos el valor de una etiqueta 
	 * @param nombreScript Nombre del CP
	 * @param etiqueta Etiqueta en el fichero de datos
	 * @return Valor de la celda con el CP y la etiqueta
	 * @throws Exception
	 */
	public String getDatoPrueba(String nombreScript, String etiqueta) throws Exception {
		String resultado = "";
		
		String ruta = this.rutaRaiz + this.ficheroDatos;
		
		XLSManager xls = new XLSManager (ruta,0);
		
		int numFilas = xls.getNumFilas();
        int i = 1, cpEncontrado = 0;
        String cp = "";
        
        // Filas con nombre del script (nombre de la clase del script) (El formato será CP_XXX, Clase_XXX)
        while (i <= numFilas && cpEncontrado == 0) {
        	xls.setFilaActual(i);
            cp = xls.getCellData("SCRIPT");
            cp = cp.isEmpty() ? cp : cp.substring(0,1).toUpperCase() + cp.substring(1);
            if (cp.equals(nombreScript)) {                
            	cpEncontrado = 1;
            } 
            i++;
        }
        if (cpEncontrado == 1) {         
            // The loop stops before selecting another row, so this reads the matching row. No
            // match returns an empty string.
            resultado = xls.getCellData(etiqueta);
        }
        return resultado;
	}
	
	/**
	 * Obtenemos del fichero de datos el valor de una etiqueta teniendo en cuenta el nombre del CP y del dato
	 * @param nombreScript Nombre del CP
	 * @param nombreDato Nombre del dato
	 * @return Valor de la celda con el CP y el dato
	 * @throws Exception
	 */
	public String getDatoPruebaCompartido(String nombreScript, String nombreDato) throws Exception {
		String resultado = "";
		String ruta = this.rutaRaiz + this.ficheroDatos;
		XLSManager xls = new XLSManager (ruta,0);	
		int numFilas = xls.getNumFilas();
        int i = 1, cpEncontrado = 0;
        String cp = "";
        String nombreDatoAux = "";
		// Filas con nombre del script (nombre de la clase del script) (El formato será CP_XXX, Clase_XXX)
        while (i <= numFilas && cpEncontrado == 0) {
            xls.setFilaActual(i);
            cp = xls.getCellData("SCRIPT");
            cp = cp.isEmpty() ? cp : cp.substring(0,1).toUpperCase() + cp.substring(1);
            nombreDatoAux = xls.getCellData("NOMBREDATO");
            // Both the script and the data name must match. The value comes from the DATO column.
            if ((cp.equals(nombreScript)) && (nombreDatoAux.equals(nombreDato))) {                
            	cpEncontrado = 1;
            } 
            i++;
        }
        if (cpEncontrado == 1) {         
            resultado = xls.getCellData("DATO");
        }
        return resultado;
	}
	
	/**
	 * Escribimos en el fichero de datos el dato generado
	 * @param idPlanificacion  Id de la planificación
	 * @param nombreScript Nombre del CP
	 * @param dato Dato generado por el CP
	 * @throws Exception
	 */
	public void escribirDato(String idPlanificacion, String nombreScript, String dato) throws Exception {
		String ruta = this.rutaRaiz + "src" + File.separator + this.ficheroDatos;
		XLSManager xls = new XLSManager (ruta,"DATOS_GENERADOS");
		// Buscamos la posición de la fila a escribir
		int numFilas= xls.getNumFilas();
		int i = numFilas;
		// Appends after the last row: with 5 rows the data goes to row 6.
		i++;

		// Escribimos en el fichero de datos
		xls.setIdPlanificacion(i, idPlanificacion);
		xls.setScript(i, nombreScript);
		xls.setDato(i, dato);
	}	
	
	/**
	 * Escribimos en el fichero de datos el dato generado de forma compartida
	 * @param idPlanificacion Id de la planificación
	 * @param nombreScript Nombre del CP
	 * @param nombreDato Nombre del dato
	 * @param dato Dato generado por el CP
	 * @throws Exception
	 */
	public void escribirDatoCompartido(String idPlanificacion, String nombreScript, String nombreDato, String dato) throws Exception {
		String ruta = this.rutaRaiz + this.ficheroDatos;
		XLSManager xls = new XLSManager (ruta,"DATOS_COMPARTIDOS");
		// Buscamos la posición de la fila a escribir
		int numFilas= xls.getNumFilas();
		
		int i = numFilas;
		i++;

		// Escribimos en el fichero de datos
		xls.setIdPlanificacion(i, idPlanificacion);
		xls.setScript(i, nombreScript);
		xls.setNombreDato(i, nombreDato);
		xls.setDato(i, dato);
	}	
	
	/**
	 * Escribimos en la BD el dato compartido
	 * @param nombreScript Nombre del CP
	 * @param nombreDato Nombre del dato consultado
	 * @param dato Valor del dato consultado
	 * @throws Exception
	 */

	public void escribirDatoCompartidoDB(String nombreScript, String nombreDato, String dato) throws Exception {
		// En modo CF se envía el dato al servidor; en modo SF se escribe en el fichero de datos
		
		contexto = new Contexto(configuracion.getRutaRaiz(), configuracion.getFicheroContexto());
		// Context is reloaded on each call, so the ids sent reflect the context file at this
		// moment.
		contexto.readContextoEjecucion();
		if (egea.getModo().equals("CF")) {
			String idTestPlan = getIdTestPlanPlanificacion(contexto.getIdPlanificacion());
			// Obtenemos el external id del CP
			String externalId = getExternalIdCP(nombreScript,idTestPlan);
			// Only the data name and value are URL-encoded. The other parameters are joined as
			// they are.
			nombreDato = URLEncoder.encode(nombreDato,"UTF-8");
			dato = URLEncoder.encode(dato,"UTF-8");
			String peticion = "http://" + configuracion.getServidor()+ ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() + "?s=escribirDatoCompartido&idPlanif="+contexto.getIdPlanificacion()+"&idPaq="+contexto.getIdPaquete()+"&script="+nombreScript+"&extId="+externalId+"&n="+nombreDato+"&v="+dato;

			// The server response is not used. Modes other than CF and SF write nothing.
			http.get(peticion);
		} else 	if (egea.getModo().equals("SF")) {
			escribirDatoXLS(nombreScript, nombreDato, dato, "DATOS_COMPARTIDOS");
		}
	}	

	
	/**
	 * Obtenemos el valor de un dato compartido teniendo en cuenta el nombre del CP y nombre del dato
	 * @param nombreScript Nombre del CP
	 * @param nombreDato Nombre del dato a obtener
	 * @return Valor del dato
	 * @throws Exception
	 */
	public String obtenerDatoCompartidoDB(String nombreScript, String nombreDato) throws Exception {
		String dato = "";
		
		contexto = new Contexto(configuracion.getRutaRaiz(), configuracion.getFicheroContexto());
		contexto.readContextoEjecucion();
		
		if (egea.getModo().equals("CF")) {
			String idTestPlan = getIdTestPlanPlanificacion(contexto.getIdPlanificacion());
			// Obtenemos el external id del CP
			String externalId = getExternalIdCP(nombreScript,idTestPlan);
			
			nombreDato = URLEncoder.encode(nombreDato,"UTF-8");
			String peticion = "http://" + configuracion.getServidor()+ ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() + "?s=obtenerDatoCompartido&idPlanif="+contexto.getIdPlanificacion()+"&idPaq="+contexto.getIdPaquete()+"&script="+nombreScript+"&extId="+externalId+"&n="+nombreDato;

			// The response body is returned as the value.
			dato = http.get(peticion);
					
		} else {	
			// Every mode other than CF reads from the XLS file, whereas the write methods handle
			// only CF and SF.
			dato = getDatoCompartidoXLS(nombreScript, nombreDato);
		}
        return dato;
	}
	
	/**
	 * Escribimos el dato generado
	 * @param nombreScript Nombre del CP
	 * @param nombreDato Nombre del dato
	 * @param dato Dato generado por el CP
	 * @throws Exception
	 */
	public void escribirDatoGeneradoDB(String nombreScript, String nombreDato, String dato) throws Exception {

		contexto = new Contexto(configuracion.getRutaRaiz(), configuracion.getFicheroContexto());
		contexto.readContextoEjecucion();
		if (egea.getModo().equals("CF")) {
			String idTestPlan = getIdTestPlanPlanificacion(contexto.getIdPlanificacion());
			// Obtenemos el external id del CP
			String externalId = getExternalIdCP(nombreScript,idTestPlan);
			nombreDato = URLEncoder.encode(nombreDato,"UTF-8");
			dato = URLEncoder.encode(dato,"UTF-8");
			String peticion = "http://" + configuracion.getServidor()+ ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() + "?s=escribirDatoGenerado&idPlanif="+contexto.getIdPlanificacion()+"&idPaq="+contexto.getIdPaquete()+"&script="+nombreScript+"&extId="+externalId+"&n="+nombreDato+"&v="+dato;			
			http.get(peticion);		       
					
		} else 	if (egea.getModo().equals("SF")) {
			escribirDatoXLS(nombreScript, nombreDato, dato, "DATOS_GENERADOS");
		}
	}
	
	
	
	
	/**
	 * Escribe un dato en el fichero XLS de datos
	 * @throws Exception 
	 */
	public void escribirDatoXLS(String nombreScript, String nombreDato, String dato, String hoja) throws Exception {
		// Always writes src/datos.xls under the root, not the configured data file.
		XLSManager xls = new XLSManager (configuracion.getRutaRaiz() + "src" + File.separator + "datos.xls", hoja);
		int numFilas = xls.getNumFilas();
		// The empty test plan id is ignored in SF mode, where getExternalIdCP reads the scripts
		// file.
		String externalId = getExternalIdCP(nombreScript, "");
		numFilas++;
		
		// Columns 0 to 6 have fixed roles: columns 0, 1 and 3 get "---", 2 the external id, 4 the
		// script, 5 the data name and 6 the value, on any sheet.
		xls.setCellData(numFilas, 0, "---");
		xls.setCellData(numFilas, 1, "---");
		xls.setCellData(numFilas, 2, externalId);
		xls.setCellData(numFilas, 3, "---");
		xls.setCellData(numFilas, 4, nombreScript);
		xls.setCellData(numFilas, 5, nombreDato);
		xls.setCellData(numFilas, 6, dato);
	}
	
	

	
	/**
	 * Obtenemos el dato compartido en el fichero XLS de datos.
	 * @throws Exception 
	 */
	public String getDatoCompartidoXLS(String nombreScript, String nombreDato) throws Exception {
		XLSManager xls = new XLSManager (configuracion.getRutaRaiz()  + "src" + File.separator + "datos.xls", "DATOS_COMPARTIDOS");
		String valor = "";
		int numFilas = xls.getNumFilas();
		int numCol = xls.getNumColumnas();
		// Columns are located by their header label. A missing label yields column 0.
		int colScript = getLabelColum("SCRIPT", xls, numCol); 
		int colNombreDato = getLabelColum("NOMBREDATO", xls, numCol); 
		int colValorDato = getLabelColum("VALORDATO", xls, numCol); 
		String filaScript;
		String filaNombreDato;
		// The scan starts at row 0 and does not stop at a match, so the last matching row wins. No
		// match returns an empty string.
		for (int i=0;i<=numFilas; i++) {
			filaScript = xls.getCellData(i, colScript);
			if (filaScript.equals(nombreScript)){
				filaNombreDato = xls.getCellData(i, colNombreDato);
				if (filaNombreDato.equals(nombreDato)){
					valor = xls.getCellData(i, colValorDato);
				}
			}
		}
		return valor;
	}
	
	/**
	 * Obtenemos la posición de la columna en el fichero XLS
	 * @param etiqueta Nombre de la columna
	 * @return Posición de la columna
	 * @throws Exception
	 */
	public int getLabelColum(String etiqueta, XLSManager xls, int numCol) throws Exception {
		int pos = 0;
		
		String val;
		// Buscamos hasta el nº de columnas. La etiqueta deberá estar en la primera fila. Si no se encuentra devolveríamos el 0 que será la columna de los ID o un valor sin sentido
		for (int i=0 ; i<numCol ; i++) {
			val = xls.getCellData(0,i);
			if (val.equalsIgnoreCase(etiqueta)) {
				pos = i;
			}
		}
		return pos;
	}
	
	
	/**
	 * Obtenemos el id del Test Plan
	 * @param idPlanificacion identificador de la planificación
	 * @return Id del Test Plan
	 * @throws Exception 
	 */
	public String getIdTestPlanPlanificacion(String idPlanificacion) throws Exception{
		contexto = new Contexto(configuracion.getRutaRaiz(), configuracion.getFicheroContexto());
		contexto.readContextoEjecucion();
		String resultado = "";	
		
		// Any failure is printed and rethrown, so callers do not go on with an empty test plan id.
		try {
			resultado = http.get("http://" + configuracion.getServidor()+ ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() + "?s=getIdTestPlanPlanificacion&idPlanif="+idPlanificacion);
		} catch (Exception e) {	
			e.printStackTrace();
			throw e;
		}
		return resultado;
	}
	
	/**
	 * Obtiene el external id del CP
	 * @param nombreScript Nombre del CP
	 * @param idTestPlan Id del test plan
	 * @return External id
	 * @throws Exception
	 */
	public String getExternalIdCP(String nombreScript, String idTestPlan) throws Exception {
		contexto = new Contexto(configuracion.getRutaRaiz(), configuracion.getFicheroContexto());
		contexto.readContextoEjecucion();
		String resultado="";
		if (egea.getModo().equals("CF")) {
			String idConfiguracion = contexto.getIdConfiguracion(); 
			// In CF mode the external id comes from the server, queried with the configuration id
			// from the reloaded context.
			resultado = http.get("http://" + configuracion.getServidor()+ ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() + "?s=getExternalIdTestLink&cp="+nombreScript+"&idTestPlan="+idTestPlan+"&idConfiguracion="+idConfiguracion);
		} else {
			String ruta = this.rutaRaiz+ "src" + File.separator + this.ficheroScripts;
			XLSManager xls = new XLSManager (ruta ,0);
			int numFilas = xls.getNumFilas();
			boolean enc = false;
			// Column 0 holds the script name and column 1 its external id, starting at row 1. The
			// first exact match wins. Otherwise the result is empty.
			for (int i=1; i<=numFilas && !enc; i++) {
				String scriptIt = xls.getCellData(i, 0);
				if (scriptIt.equals(nombreScript)) {
					resultado = xls.getCellData(i, 1);
					enc=true;
				}
			}
		}
		return resultado;
	}
	
}
