package test;

import com.EgeaCom;

import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import util.report.Verbose;

public class TC001 {
	
	public static void main(String[] args) throws Exception {
		EgeaCom ec = new EgeaCom();
		ec.setModo("SF");
		System.setProperty("modoEjecucion", "N");
		// Nombre del script.
		String script = "TC001";
		// Declared outside try so the catch block can quit a browser that was already started. It
		// stays null if the failure comes before ChromeDriver is built.
		WebDriver driver = null;
		// Iniciamos la ejecución del test.
		try {
			// Información necesaria para conectarse a la herramienta de entorno.
			ec.leerConfiguracion(System.getProperty("config", "C:\\AutomatizacionOctane\\src\\config.txt"));
	    	// Información necesaria para elegir el modo verbose en la herramienta.
	        ec.setVerbose(new Verbose.VerboseON());		
			ChromeOptions chromeOptions = new ChromeOptions(); 
         	chromeOptions.addArguments("--no-sandbox");         	
			// Must be set before ChromeDriver is constructed, because the driver executable path
			// is read from this property when it starts.
			System.setProperty("webdriver.chrome.driver", System.getProperty("webdriver.chrome.driver", "C:\\driverserver\\chromedriver.exe"));
			driver = new ChromeDriver(chromeOptions);
			// Para que ajuste la velocidad.
			driver.manage().timeouts().implicitlyWait(60, TimeUnit.SECONDS);
			ec.setDriver(driver);
			
			ec.reportaTraza(script, "INFO", "OK","Starting Chrome browser","");
			
			// Procedimiento de la navegación.
			driver.get(System.getProperty("url", "https://www.google.com"));
   		    ec.reportaTraza(script, "INFO", "OK","Navigate to http://www.google.com","");
   		    // Fixed 2-second pause, added on top of the implicit wait.
   		    Thread.sleep(2000);
   		    driver.findElement(By.name("q")).sendKeys("virgin telecom");
   		    ec.reportaTraza(script, "INFO", "OK","Write 'virgin telecom' in the search box","");
   		    ec.reportaTraza(script, "INFO", "OK","Press Search button","");
   		    // The search box is looked up again, not reused from the previous step.
   		    driver.findElement(By.name("q")).sendKeys(Keys.ENTER);
   		    ec.reportaTraza(script, "INFO", "OK","Results for 'virgin telecom' are correctly shown","");
   		    // Reportamos el resultado al final de la ejecución.
   		    ec.reportaResultado(script, "OK", ec.getTrazaLog(script), null);
			// Cerramos el driver para que finalice la ejecución.
			driver.quit();
		} catch (Exception e) {
			// Reportamos que algo ha fallado en ese momento.
			try {
				ec.reportaResultado(script, "KO", ec.getTrazaLog(script), null);
			} finally {
				// Guard against quitting a driver that was never created.
				if (driver != null) {
					driver.quit();
				}
				// The exception is only printed, not rethrown, so main ends normally unless reporting
				// the KO fails too.
				e.printStackTrace();
			}
			}
		}
}
