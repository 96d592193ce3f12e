package com;

/**
 * Contract for a test case manager. inicializarDatos supplies the connection data and has to run
 * before reportaResultado or uploadFile.
 */
public interface IGestorCPs {

	/**
	 * Inicializa los datos de conexión al sistema.
	 * @param file
	 * @throws Exception
	 */
	public void inicializarDatos(String file) throws Exception;
	/**
	 * Realiza el reporte de un resultado.
	 * @param idCP
	 * @param buildVersion
	 * @param estado
	 * @throws Exception
	 */
	public void reportaResultado(String idCP, String buildVersion, String estado) throws Exception;
	/**
	 * Carga un fichero adjunto a la ejecución.
	 * @param idCP
	 * @param pathFichero
	 * @throws Exception
	 */
	public void uploadFile(String idCP, String pathFichero) throws Exception;
}
