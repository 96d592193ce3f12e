package com;

import java.util.HashMap;

/**
 * Contract for a defect tracker. inicializarDatos supplies the authentication data and comes
 * first. uploadFile and checkDefecto both take a defect id, not a project id.
 */
public interface IGestorDefectos {

	/**
	 * Inicializar datos para autentificación del gestor
	 * @param file
	 * @throws Exception
	 */
	public void inicializarDatos(String file) throws Exception;
	/**
	 * Reportar defecto
	 * @param proyectId
	 * @param nombre
	 * @param detalle
	 * @param details
	 * @return
	 * @throws Exception
	 */
	public String reportaDefecto(String proyectId, String nombre, String detalle, HashMap<String, String> details) throws Exception;
	/**
	 * Cargar fichero adjunto
	 * @param defectId
	 * @param pathFile
	 * @throws Exception
	 */
	public void uploadFile(String defectId, String pathFile) throws Exception;
	/**
	 * Checkear defecto
	 * @param defectId
	 * @return
	 * @throws Exception
	 */
	public String checkDefecto(String defectId) throws Exception;
}
