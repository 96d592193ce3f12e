/*
 * Holds the settings of one test run as plain mutable strings: the planning, package and
 * configuration identifiers, the execution mode, database connection values, an executable path
 * and an environment URL. Values arrive through the setters or, for four of them, through
 * readContextoEjecucion, which reads JVM system properties. The other seven fields are filled only
 * by setters. No field is checked or given a default, so any value that was never set reads back
 * as null.
 */
package com;

public class Contexto {
	
	private String idPlanificacion;
	private String idPaquete;
	private String idConfiguracion;
	private String modoEjecucion;
	private String servidorBD;
	private String puertoBD;
	private String servName;
	private String usuarioBD;
	private String passBD;
	private String rutaEjecutable;
	private String urlEntorno;
	
	/**
	 * The body is empty, so a new instance has every field null until a setter or
	 * readContextoEjecucion runs.
	 */
	public Contexto(String rutaRaiz, String ficheroContexto){
		
	}
	
	public String getIdPlanificacion() {
		return idPlanificacion;
	}
	public void setIdPlanificacion(String idPlanificacion) {
		this.idPlanificacion = idPlanificacion;
	}
	public String getIdPaquete() {
		return idPaquete;
	}
	public void setIdPaquete(String idPaquete) {
		this.idPaquete = idPaquete;
	}
	public String getIdConfiguracion() {
		return idConfiguracion;
	}
	public void setIdConfiguracion(String idConfiguracion) {
		this.idConfiguracion = idConfiguracion;
	}
	public String getModoEjecucion() {
		return modoEjecucion;
	}
	public void setModoEjecucion(String modoEjecucion) {
		this.modoEjecucion = modoEjecucion;
	}
	public String getServidorBD() {
		return servidorBD;
	}
	public void setServidorBD(String servidorBD) {
		this.servidorBD = servidorBD;
	}
	public String getPuertoBD() {
		return puertoBD;
	}
	public void setPuertoBD(String puertoBD) {
		this.puertoBD = puertoBD;
	}
	public String getServName() {
		return servName;
	}
	public void setServName(String servName) {
		this.servName = servName;
	}
	public String getUsuarioBD() {
		return usuarioBD;
	}
	public void setUsuarioBD(String usuarioBD) {
		this.usuarioBD = usuarioBD;
	}
	public String getPassBD() {
		return passBD;
	}
	public void setPassBD(String passBD) {
		this.passBD = passBD;
	}
	public String getRutaEjecutable() {
		return rutaEjecutable;
	}
	
	public void setRutaEjecutable(String rutaEjecutable) {
		this.rutaEjecutable = rutaEjecutable;
	}
	
	public String getUrlEntorno() {
		return urlEntorno;
	}
	
	public void setUrlEntorno(String urlEntorno) {
		this.urlEntorno = urlEntorno;
	}	
	
	/**
	 * Lee la información de contexto sobre la ejecución de pruebas
	 * desde las propiedades del sistema.
	 * @throws Exception
	 */
	public void readContextoEjecucion() throws Exception {
		// Each call overwrites all four fields, and sets a field to null when its property (for
		// example idConf) was not passed with -D, so values stored earlier through the setters are
		// lost.
		idConfiguracion = System.getProperty("idConf");
		idPlanificacion = System.getProperty("idPlanif");
		idPaquete = System.getProperty("idPaq");
		modoEjecucion = System.getProperty("modoEjecucion");
	}
}
