/*
 * Declares the contract for the layer that test scripts use to talk to test-management tools. It
 * carries an HTTP client, a Contexto, a Configuracion and several string switches, and offers
 * operations keyed by a test-case id. The test script in this program calls them in order:
 * leerConfiguracion first, then one reportaTraza per step, then reportaResultado with the text
 * from getTrazaLog. It reports OK when the steps finish and KO from its catch block.
 */
package com;

import java.util.HashMap;

import util.http.HTTP;

public interface IEgeaCom {

	// Getters & Setters.
	public HTTP getHttp();
	public void setHttp(HTTP http);
	public Contexto getContexto();
	public void setContexto(Contexto contexto);
	public Configuracion getConfiguracion();
	public void setConfiguracion(Configuracion configuracion);
	public String getGestorCPs();
	public void setGestorCPs(String gestorCPs);
	public String getGestorBugs();
	public void setGestorBugs(String gestorBugs);
	public String getModo();
	public void setModo(String modo);
	public String getAutoReportResultadoCPs();
	public void setAutoReportResultadoCPs(String autoReportResultadoCPs);
	public String getAutoReportResultadoBugs();
	public void setAutoReportResultadoBugs(String autoReportResultadoBugs);
	public String getScriptsYaReportanResultadosCPs();
	public void setScriptsYaReportanResultadosCPs(String scriptsYaReportanResultadosCPs);
	public String getScriptsYaReportanResultadosBugs();
	public void setScriptsYaReportanResultadosBugs(String scriptsYaReportanResultadosBugs);
	
	// Interface.
	public void leerConfiguracion(String rutaArchivo) throws Exception; 
	/**
	 * Looks up a value by two keys, the manager name and the property name, rather than by one
	 * flat key.
	 */
	public String getPropiedad(String gestor, String nombre) throws Exception;
	public void reportaTraza(String idCP, String nivel, String estado, String message, String tipo) throws Exception;
	public void capturarEvidencia(String idCP, String nombreCaptura) throws Exception;
	public void reportaResultado(String idCP, String res, String defectos) throws Exception;
	public String getTrazaLog(String idCP) throws Exception;
	public String getDatoPrueba(String idCP, String nombreDato) throws Exception;
	public String[] getListaVariablesGlobalesPlanificacion(String idPlanif) throws Exception;
	public String getValorVariableGlobal(String idPlanif, String nombreVar) throws Exception;
	public boolean isResultadoOKCPAncestro(String idCP) throws Exception;
	public void escribirDatoGenerado(String idCP, String nombreDato, String valor) throws Exception;
	/**
	 * Overload of the three-argument reportaResultado that adds a map of details; the test script
	 * passes null for it.
	 */
	public void reportaResultado(String idCP, String res, String defectos, HashMap<String, String> details) throws Exception;
	public String getExtension(String str);
	public String crearVersionEjecucionTestPlan(String token, String idPlanificacion);
}
