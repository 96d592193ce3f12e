package util.report;

/**
 * Muestra los mensajes de la ejecución. Esta clase base los descarta; la clase
 * anidada VerboseON los muestra por la salida estándar.
 */
public class Verbose {

	/**
	 * Reporta un mensaje.
	 * @param msg Mensaje a mostrar
	 */
	public void reportMsg(String msg) {
	}

	/**
	 * Modo verbose activado: muestra cada mensaje en una línea.
	 */
	public static class VerboseON extends Verbose {

		/**
		 * Muestra el mensaje por la salida estándar.
		 * @param msg Mensaje a mostrar
		 */
		@Override
		public void reportMsg(String msg) {
			System.out.println(msg);
		}
	}
}
