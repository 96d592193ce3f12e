/*
 * Runs a fixed sequence of calls against an Octane workspace through OctaneManager and its
 * ApiUtils, printing each result to standard output. main turns verbose output on, builds the
 * manager from the connection constants, and stores its ApiUtils in a static field that the helper
 * methods read. It then lists tests by application module and by name, prints defect phases,
 * changes one defect's phase and counts its description lines. Last, it reports a test result and
 * a new defect.
 */
package tools.octane;

import com.EgeaCom;
import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.model.EntityModel;

import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

import util.report.Verbose;

public class Test {
	
	private static final EgeaCom EGEA = new EgeaCom();

    /**
     * The server URL comes from the system property url when that is set, otherwise from the
     * default given here.
     */
    private static final String URL = System.getProperty("url", "https://almoctane-eur.saas.microfocus.com");
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String SHAREDSPACE = "376030";
    private static final String WORKSPACE = "2001";
    private static final String RELEASE = "2001";
    /**
     * Null until main assigns it from the manager; every helper that uses it must run after that
     * assignment.
     */
    private static ApiUtils apiUtils;

	
	public static void main(String[] args) throws Exception {

		
		EGEA.setVerbose(new Verbose.VerboseON());
		
        String testSuiteName = "My test suite";
        String appModuleName = "Proyecto con acénto";
        
        // The suite name and application module name from above are passed along with the
        // credentials and ids; the argument after the suite name is null.
        OctaneManager om = new OctaneManager(EGEA, URL, CLIENT_ID, 
        									CLIENT_SECRET, SHAREDSPACE, 
        									WORKSPACE, RELEASE, testSuiteName, null, appModuleName);
        
        System.out.println(om);
        
        apiUtils = om.getApiUtils();
        
        System.out.println("-------------------------------------");
        getAllTestsByApplicationModuleName(appModuleName);
        System.out.println("-------------------------------------");
        getTestByName(testSuiteName, appModuleName);
        System.out.println("-------------------------------------");
        getDefectPhases();
        System.out.println("-------------------------------------");
        String idDefecto = "8020";
        String nuevoEstado = "phase.defect.opened";
        cambiarEstadoDeUnDefecto(om, idDefecto, nuevoEstado);
        System.out.println("-------------------------------------");
        System.out.println("Líneas de la descripción de un defecto: " + om.getCountDescriptionIssue(idDefecto));
        System.out.println("-------------------------------------");
        /*
        *	idTest = 		Identificador del test que ha dado el resultado
        *	notasTest = 	Notas sobre el resultado obtenido
        *	statusTest = 	Resultado de la ejecución
        *	ficheroTest = 	Fichero de evidencia
        *	descriptorRM = 	Vector de descriptores de entidades relacionadas con el resultado del test
        */
        //Ejemplo sobre el test 8001
    	try {
			// Reports an OK result for test 8001 with notes, an evidence file path and no related
			// descriptors; a NoSuchElementException is printed and main goes on to the defect
			// report.
			om.reportaResultado("8001", "Mis notas", "OK", "C:\\Users\\usuario\\Pictures\\prueba", null);
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		}
    	System.out.println("-------------------------------------");
    	/*
    	*	ttl = título del defecto
    	*	desc = descripción del defecto
    	*	idTestInStage = identificador del test donde se ha localizado el defecto
    	*	ficheroEvidencia = nombre del fichero que se ha obtenido en la ejecución
    	*/
    	try {
			// The third argument, the test where the defect was found, is null here.
			om.reportaDefecto("Mi Titulo", "Mis notas", null, "C:\\Users\\usuario\\Pictures\\prueba");
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Only NoSuchElementException is caught here; other exceptions reach main and stop the
     * remaining steps.
     */
    private static void getAllTestsByApplicationModuleName(String appModuleName) throws UnsupportedEncodingException {
    	try{
	    	OctaneCollection<EntityModel> appModuleTests = apiUtils.getAllTestsByApplicationModuleName(appModuleName);
	        System.out.println("Se han encontrado los siguientes tests con Application Module \"" + appModuleName + "\":");
	        appModuleTests.forEach(t->System.out.println("id:" + t.getId() + "\tsubtype:" + t.getValue("subtype").getValue().toString() + "\tname:" + t.getValue("name").getValue().toString()));
    	}catch(NoSuchElementException e){
    		e.printStackTrace();
    	}
    }

    private static void getDefectPhases() {
    	OctaneCollection<EntityModel> defectPhases = apiUtils.getDefectPhases();
    	defectPhases.forEach(System.out::println);
    }

    private static void getTestByName(String testName, String appModuleName) throws NoSuchElementException, UnsupportedEncodingException {
        OctaneCollection<EntityModel> oc = apiUtils.getTestsByName(testName, appModuleName);
        // Assumes each returned test carries subtype and name values, since both are read and
        // converted to text without a check.
        oc.forEach(t->System.out.println("id:" + t.getId() + "\tsubtype:" + t.getValue("subtype").getValue().toString() + "\tname:" + t.getValue("name").getValue().toString()));
    }

    private static void cambiarEstadoDeUnDefecto(OctaneManager om, String idDefecto, String phase) {
        // Reads the phase before and after setStatusIssue so the output shows whether the change
        // took effect.
        System.out.println("Estado actual del defecto " + idDefecto + ": " + om.getStatusIssue(idDefecto));
        System.out.println("Cambiando estado del defecto " + idDefecto + " a: " + phase);
		om.setStatusIssue(idDefecto, phase);
        System.out.println("Estado del defecto " + idDefecto + " tras el cambio: " + om.getStatusIssue(idDefecto));
    
    }
}
