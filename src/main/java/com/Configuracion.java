package com;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Fichero de configuración de la ejecución (propiedades Java leídas en UTF-8).
 */
public class Configuracion {

	private Properties propiedades = new Properties();

	/**
	 * Lee el fichero de configuración.
	 * @param rutaArchivo Ruta del fichero
	 * @throws Exception Si no se puede leer
	 */
	public void leerConfiguracion(String rutaArchivo) throws Exception {
		try (Reader lector = new InputStreamReader(new FileInputStream(rutaArchivo), StandardCharsets.UTF_8)) {
			propiedades = new Properties();
			propiedades.load(lector);
		}
	}

	/**
	 * @param nombre Nombre de la propiedad
	 * @return Valor de la propiedad, null si no está
	 */
	public String getPropiedad(String nombre) {
		return propiedades.getProperty(nombre);
	}

	public String getRutaRaiz() {
		return getPropiedad("rutaRaiz");
	}

	public String getFicheroDatos() {
		return getPropiedad("ficheroDatos");
	}

	public String getFicheroScripts() {
		return getPropiedad("ficheroScripts");
	}

	public String getFicheroContexto() {
		return getPropiedad("ficheroContexto");
	}

	public String getServidor() {
		return getPropiedad("servidor");
	}

	public String getPuertoServidor() {
		return getPropiedad("puertoServidor");
	}

	public String getEndpointEgea() {
		return getPropiedad("endpointEgea");
	}
}
