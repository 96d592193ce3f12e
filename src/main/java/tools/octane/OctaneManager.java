/*
 * Wraps an Octane SDK client so automated test outcomes can be reported. The constructor resolves
 * the workspace name and, when names are given, the application module, test suite and suite run
 * ids. Callers can then set a manual run's native status and description, attach evidence files,
 * create defects and link them to runs and tests. The id fields are shared mutable state:
 * reportaResultado creates a suite run through crearRun when suiteRunId is empty and stores the
 * manual run in testRunId, and later linking calls can take those ids through the getters. Remote
 * lookups take the first element of the returned collection, so an empty result surfaces as
 * NoSuchElementException.
 */
package tools.octane;

import com.EgeaCom;
import com.hpe.adm.nga.sdk.Octane;
import com.hpe.adm.nga.sdk.authentication.Authentication;
import com.hpe.adm.nga.sdk.authentication.SimpleClientAuthentication;
import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.model.EntityModel;
import com.hpe.adm.nga.sdk.model.FieldModel;
import com.hpe.adm.nga.sdk.model.MultiReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.ReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.StringFieldModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public class OctaneManager {

    /**
     * Supplies the verbose reporter that every traced method writes its parameter and outcome
     * messages to.
     */
    private EgeaCom egea;

    private String url;
    private String clientId;
    private String clientSecret;
    /**
     * Kept as the raw string given; authentication parses it with Long.valueOf when the client is
     * built.
     */
    private String sharedSpaceId;
    private String workspaceId;
    private String workspaceName;
    private String releaseId;
    private String testSuiteName;
    private String testSuiteId;
    /**
     * Either resolved from its name in the constructor, or filled by reportaResultado through
     * crearRun on the first report when it is still null or empty.
     */
    private String suiteRunName;
    private String suiteRunId;
    private String testName;
    /**
     * Written by reportTestCaseResult only when the fetched run really belongs to the given test
     * case.
     */
    private String testId;
    /**
     * Id of the manual run most recently reported by reportaResultado.
     */
    private String testRunId;
    /**
     * Set by reportaDefecto only when the post returns at least one entity; otherwise it keeps its
     * earlier value.
     */
    private String defectId;
    private String appModuleName;
    private String appModuleId;

    /**
     * Built once in the constructor and used directly for attachment uploads, which do not go
     * through ApiUtils.
     */
    private Octane octane;
    /**
     * Carries every entity query and update; package-private accessors at the end allow it to be
     * replaced.
     */
    private ApiUtils apiUtils;

    public OctaneManager(EgeaCom egea, String url, String clientId, String clientSecret, String sharedSpace,
            String workspace, String releaseId, String testSuiteName, String suiteRunName,
            String appModuleName) {

        this.egea = egea;
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.sharedSpaceId = sharedSpace;
        this.workspaceId = workspace;
        this.releaseId = releaseId;
        this.testSuiteName = testSuiteName;
        this.suiteRunName = suiteRunName;
        this.appModuleName = appModuleName;

        // Authentication must run first because ApiUtils is built on the resulting client and
        // every lookup below depends on it.
        this.octane = authentication(url, clientId, clientSecret, sharedSpace, workspace);
        this.apiUtils = new ApiUtils(octane);

        this.workspaceName = apiUtils.getWorkspaceName();

        // Each optional name resolves to the id of the first match; a name with no match throws
        // NoSuchElementException out of the constructor.
        if (appModuleName != null) {
            this.appModuleId = apiUtils.getApplicationModuleByName(this.appModuleName).iterator().next().getId();
        }

        if (testSuiteName != null) {
            // The suite lookup also passes appModuleName as a filter, which may still be null
            // here.
            this.testSuiteId = apiUtils.getTestsByName(testSuiteName, this.appModuleName).iterator().next().getId();
        }

        if (suiteRunName != null) {
            // Must follow the suite lookup because it filters by testSuiteId, which stays null
            // when testSuiteName was null.
            this.suiteRunId = apiUtils.getSuiteRunByName(suiteRunName, testSuiteId).iterator().next().getId();
        }

    }

    // setters y getters
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getSharedSpaceId() {
        return sharedSpaceId;
    }

    public void setSharedSpaceId(String sharedSpace) {
        this.sharedSpaceId = sharedSpace;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspace) {
        this.workspaceId = workspace;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public String getTestSuiteName() {
        return testSuiteName;
    }

    /**
     * Changes only the name; testSuiteId is not re-resolved, though crearRun looks the suite up
     * again by this name.
     */
    public void setTestSuiteName(String testSuiteName) {
        this.testSuiteName = testSuiteName;
    }

    public String getTestSuiteId() {
        return testSuiteId;
    }

    public void setTestSuiteId(String testSuiteId) {
        this.testSuiteId = testSuiteId;
    }

    public String getSuiteRunName() {
        return suiteRunName;
    }

    public void setSuiteRunName(String suiteRunName) {
        this.suiteRunName = suiteRunName;
    }

    public String getSuiteRunId() {
        return suiteRunId;
    }

    /**
     * Setting this to null or empty makes the next reportaResultado create and use a new suite
     * run.
     */
    public void setSuiteRunId(String suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestId() {
        return testId;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    public String getDefectId() {
        return defectId;
    }

    public void setDefectId(String defectId) {
        this.defectId = defectId;
    }

    public String getAppModuleName() {
        return appModuleName;
    }

    /**
     * appModuleId is not recomputed; reportaDefecto and crearRun read the name, not the id.
     */
    public void setAppModuleName(String appModuleName) {
        this.appModuleName = appModuleName;
    }

    public String getAppModuleId() {
        return appModuleId;
    }

    public void setAppModuleId(String appModuleId) {
        this.appModuleId = appModuleId;
    }

    // ----------------------------------------------------------------------------------------

    // Método que asignará a una Test Run su correspondiente resultado.
    public void reportaResultado(String externalId, String notas, String resultado, String rutaEvidencias,
            String bugId) {
        // Método que recibirá 5 parámetros: externalId (idTc), notas (mensaje en el
        // html), resultado (OK, KO, ...), rutaEvidencias (ruta al directorio con
        // pantallazos) y bugId (no aplicable).

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        // Logs the call but omits notas, which may carry a whole HTML report.
        egea.getVerbose()
                .reportMsg(thisMethod + " => externalId=" + externalId + " - resultado=" + resultado + " - rutaEvidencias="
                        + rutaEvidencias + " - notas=(omitido)");

        String testCaseId = externalId;
        // Unknown result codes map to not_completed; a null result throws NullPointerException
        // from the string switch.
        String nativeStatusId = resultadoToRunNativeStatusId(resultado);

        // Creates the suite run lazily, once per manager, so every later result of the session is
        // reported into the same suite run.
        if (suiteRunId == null || suiteRunId.isEmpty()) {
            // Califico la ejecución con la fecha/hora actual y el nombre suite
            LocalDateTime ldt = LocalDateTime.now();
            // The run name is the suite name, the text " run ", then the ISO local date-time,
            // which includes fractional seconds when they are non-zero.
            String nombreRun = testSuiteName + " run " + ldt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

            // Creo la Test Run en OCTANE
            suiteRunId = crearRun(nombreRun);
            // Keeps the stored name matching the run just created.
            suiteRunName = nombreRun;
        }
        egea.getVerbose().reportMsg(thisMethod + " => suiteRunId=" + suiteRunId);

        // Obtengo la manual Run correspondiente el caso de prueba.
        OctaneCollection<EntityModel> manualRunCollection = apiUtils.getManualRunBySuiteRunIdAndTestId(suiteRunId,
                testCaseId);
        // Takes the first manual run of this test inside the suite run and remembers its id; none
        // found throws NoSuchElementException before any status is written.
        testRunId = manualRunCollection.iterator().next().getId();

        // Reporto los resultados del caso de prueba a la Manual Run.
        // EL BugId no se tiene en cuenta por ahora
        reportTestCaseResult(testCaseId, nativeStatusId, notas, testRunId, null);

        // Obtengo todas las capturas de pantalla relacionadas con la ejecucioón del TC
        // en OCTANE
        File dir = new File(rutaEvidencias);
        // new File throws NullPointerException for a null path; a path that does not exist skips
        // the uploads without logging.
        if (dir.exists()) {
            // listFiles returns null when the path is a plain file or cannot be read, hence the
            // null check.
            File[] listaFicheros = dir.listFiles();
            if (listaFicheros != null) {
                for (File fichero : listaFicheros) {
                    // Subdirectories and any file whose name contains ".log" anywhere, such as
                    // "trace.log.1", are skipped; each other file is uploaded as a separate
                    // attachment.
                    if (fichero.isFile() && !fichero.getName().contains(".log")) {
                        uploadFile(testRunId, fichero.getAbsolutePath()); // Añadir screenshot como adjunto a Octane
                    }
                }
            }
        }
    }

    /**
     * Fetches the run by id, checks that its test reference matches testCaseId, and only then
     * writes the native status and description back through ApiUtils. It returns the run id
     * whether or not the update happened, so the caller cannot tell a mismatch from success by the
     * return value.
     */
    public String reportTestCaseResult(String testCaseId, String statusValue, String notas, String idRun, String bugId)
            throws NoSuchElementException {
        // Vamos a recibir el testCaseId y el resultado. Los que nos harán falta para
        // hacer el get correspondiente y ver las Run asociadas.

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        egea.getVerbose()
                .reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - statusValue=" + statusValue + " - notas=(omitido)");

        OctaneCollection<EntityModel> manualRunCollection = apiUtils.getManualRunById(idRun);

        // A missing run throws NoSuchElementException to the caller.
        EntityModel manualRun = manualRunCollection.iterator().next();

        // Envio el estado a la Run
        EntityModel extractedTestFromRun = (EntityModel) manualRun.getValue("test").getValue();

        // Guards against writing a result onto a run that belongs to another test; on mismatch
        // nothing is sent and only a message is logged.
        if (extractedTestFromRun.getId().equals(testCaseId)) {
            // The status goes as a reference to a list_node whose id is statusValue, for example
            // list_node.run_native_status.failed when the result was "KO".
            FieldModel<EntityModel> nativeStatus = new ReferenceFieldModel("native_status",
                    new EntityModel(new HashSet<>(Arrays.asList(new StringFieldModel("type", "list_node"),
                        new StringFieldModel("id", statusValue)))));
            manualRun.setValue(nativeStatus);
            // The run description is replaced by notas, not appended to.
            manualRun.setValue(new StringFieldModel("description", notas));

            // Sends the whole fetched collection, which contains the one modified run.
            apiUtils.putManualRun(manualRunCollection);

            OctaneCollection<EntityModel> testCollection = apiUtils.getTestsById(testCaseId);

            testId = testCollection.iterator().next().getId();
        } else
            egea.getVerbose().reportMsg(thisMethod + " => Error. El idRun y el testCaseId no estan relacionados.");

        // Reads the id again from the same collection, which is the idRun that was looked up.
        return manualRunCollection.iterator().next().getId();
    }

    /**
     * Builds a defect in phase.defect.new for the current workspace, adds the description and
     * application modules when available, posts it, and on success uploads evidence files as
     * defect attachments. Returns defectId, which is the new id on success and the previous value
     * on failure.
     */
    public String reportaDefecto(String titulo, String descripcion, HashMap<String, String> datos,
            String rutaEvidencias) throws NoSuchElementException {

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        egea.getVerbose().reportMsg(thisMethod + " => titulo=" + titulo + " - rutaEvidencias=" + rutaEvidencias
                + " - descripcion=(omitido)");

        // A null title is only reported; the builder below still receives it.
        if (titulo == null) {
            egea.getVerbose()
                    .reportMsg(thisMethod + " => Error. Es necesario proporcionar un título para el defecto.");
        }

        // Construyo el defecto.
        DefectBuilder db = new DefectBuilder(titulo, workspaceId, "phase.defect.new");

        if (descripcion != null) {
            db.description(descripcion);
        } else {
            egea.getVerbose().reportMsg(thisMethod + " => No se ha proporcionado descripción para el defecto.");
        }

        if (appModuleName != null) {
            // Passes the whole lookup result for the module name to the builder, not just its
            // first element.
            db.applicationModules(apiUtils.getApplicationModuleByName(appModuleName));
        }

        EntityModel defectEM = db.build();

        OctaneCollection<EntityModel> defectCollection = apiUtils.postSingleDefect(defectEM);

        // A null or empty response counts as failure, leaving defectId unchanged from any earlier
        // call.
        if (defectCollection != null && defectCollection.getTotalCount() > 0) {
            defectId = defectCollection.iterator().next().getId();
            egea.getVerbose()
                    .reportMsg(thisMethod + " => El defecto ha sido creado satisfactoriamente con el Id: " + defectId);

            // Obtengo todas las capturas de pantalla relacionadas con la ejecucioón del TC
            // en OCTANE
            File dir = new File(rutaEvidencias);
            // Applies the same directory and ".log" filtering as reportaResultado, but attaches
            // the files to the defect.
            if (dir.exists()) {
                File[] listaFicheros = dir.listFiles();
                if (listaFicheros != null) {
                    for (File fichero : listaFicheros) {
                        if (fichero.isFile() && !fichero.getName().contains(".log")) {
                            uploadFileDefecto(defectId, fichero.getAbsolutePath()); // Añadir screenshot como adjunto a
                                                                                    // Octane
                        }
                    }
                }
            }
        } else {
            egea.getVerbose()
                    .reportMsg(thisMethod + " => Se ha producido un error durante la creación del defecto.");
        }

        return defectId;
    }

    /**
     * Attaches one file to a manual run by creating an attachment entity named after the file and
     * owned by the run through owner_run.
     */
    public void uploadFile(String idRun, String fichero) {

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        egea.getVerbose().reportMsg(thisMethod + " => idRun=" + idRun + " - fichero=" + fichero);

        try {
            OctaneCollection<EntityModel> testRunCollection = apiUtils.getManualRunById(idRun);

            // An unknown run id throws NoSuchElementException, caught below and logged with its
            // message.
            EntityModel testRun = testRunCollection.iterator().next();

            File file = new File(fichero);

            // Opened before the request is built; a missing file jumps straight to the
            // FileNotFoundException handler.
            FileInputStream fileInputStream = new FileInputStream(file);

            EntityModel initialAttachment = new EntityModel();
            initialAttachment.setValue(new StringFieldModel("name", file.getName()));
            initialAttachment.setValue(new ReferenceFieldModel("owner_run", testRun));
            // Every file is sent as image/png whatever its real extension.
            String type = "image/png"; // I do not expect subtypes
            octane.attachmentList().create().attachment(initialAttachment, fileInputStream, type, "").execute();


        } catch (java.util.NoSuchElementException e) {
            // Only these two exceptions are handled; any other exception from the SDK propagates
            // and, inside reportaResultado, ends the upload loop early.
            egea.getVerbose().reportMsg(thisMethod + " => " + e.getMessage());
        } catch (FileNotFoundException e1) {
            egea.getVerbose().reportMsg(thisMethod + " => Error al leer el fichero \"" + fichero
                    + "\" para subirlo como evidencia de la Test Run con id=" + idRun);
        }

    }

    /**
     * Same flow as uploadFile, except the owner reference is owner_work_item pointing at the
     * defect.
     */
    public void uploadFileDefecto(String idDefecto, String fichero) {

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        egea.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto + " - fichero=" + fichero);

        try {
            OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);

            EntityModel defect = defectCollection.iterator().next();

            File file = new File(fichero);

            FileInputStream fileInputStream = new FileInputStream(file);

            EntityModel initialAttachment = new EntityModel();
            initialAttachment.setValue(new StringFieldModel("name", file.getName()));
            initialAttachment.setValue(new ReferenceFieldModel("owner_work_item", defect));
            String type = "image/png"; // I do not expect subtypes
            octane.attachmentList().create().attachment(initialAttachment, fileInputStream, type, "").execute();


        } catch (java.util.NoSuchElementException e) {
            egea.getVerbose().reportMsg(thisMethod + " => " + e.getMessage());
        } catch (FileNotFoundException e1) {
            egea.getVerbose().reportMsg(thisMethod + " => Error al leer el fichero \"" + fichero
                    + "\" para subirlo como evidencia del defecto con id=" + idDefecto);
        }

    }

    /**
     * Sets the work item's run multi-reference to the chosen test run plus its suite run and puts
     * the item back.
     */
    public void linkDefectToRuns(String defectId, String suiteRunId, String testRunId) throws NoSuchElementException {

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        egea.getVerbose().reportMsg(
                thisMethod + " => defectId=" + defectId + " - suiteRunId=" + suiteRunId + " - testRunId=" + testRunId);

        // Found Work Item
        OctaneCollection<EntityModel> workItemCollection = apiUtils.getWorkItemById(defectId);
        // An unknown defect id throws NoSuchElementException before anything is changed.
        EntityModel workItem = workItemCollection.iterator().next();

        // Creation of a Run type EntityModel of SuiteRun and adding all the mode's
        // information into a List for MultiRefenceFieldModel
        OctaneCollection<EntityModel> runSuiteCollection = apiUtils.getSuiteRunById(suiteRunId);
        EntityModel suiteRun = runSuiteCollection.iterator().next();

        // Keeps only id and type so the suite run is sent as a bare reference.
        Set<FieldModel> suiteFields = new HashSet<>(
                Arrays.asList(new StringFieldModel("id", suiteRun.getId()),
                        new StringFieldModel("type", suiteRun.getType())));
        EntityModel suiteRunRef = new EntityModel(suiteFields);

        // Reads runs_in_suite from a second fetch of the same suite run; the filter below keeps
        // only the entry whose id equals testRunId, so if that run is not in the suite only the
        // suite reference remains.
        OctaneCollection<EntityModel> runsInSuiteCollection = extractRunsFromSuiteRun(suiteRunId);

        // We have to remove the Runs that shares a suiteRun that are not our testRun to
        // not pollute information
        runsInSuiteCollection.removeIf(r -> !r.getId().equals(testRunId));

        // Adding the suiteRun to the list of runs
        runsInSuiteCollection.add(suiteRunRef);

        // Creation of MultiReferenceFieldModel with the list of Runs that we have
        // generated before
        MultiReferenceFieldModel run = new MultiReferenceFieldModel("run", runsInSuiteCollection);

        // The new list replaces any run value present on the fetched work item.
        workItem.setValue(run);

        apiUtils.putWorkItem(workItemCollection);
    }

    /**
     * Sets the defect's test multi-reference to the tests returned for testId plus the test suite
     * entity, then puts the defect.
     */
    public void linkDefectToTests(String defectId, String testSuiteId, String testId) throws NoSuchElementException {

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        egea.getVerbose().reportMsg(
                thisMethod + " => defectId=" + defectId + " - testSuiteId=" + testSuiteId + " - testId=" + testId);

        // Creation of a Test type EntityModel of TestSuite
        OctaneCollection<EntityModel> testSuiteCollection = apiUtils.getTestsById(testSuiteId);
        // The suite is read through the same test lookup, so testSuiteId must be the id of a test
        // entity.
        EntityModel testSuite = testSuiteCollection.iterator().next();

        // Found Test
        OctaneCollection<EntityModel> testCollection = apiUtils.getTestsById(testId);

        // Adding the testSuite to the list of tests
        testCollection.add(testSuite);

        // Creation of MultireferenceFieldModel with the list of Tests that we have
        // generated before
        MultiReferenceFieldModel test = new MultiReferenceFieldModel("test", testCollection);

        // Found Work Item
        OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(defectId);
        EntityModel defect = defectCollection.iterator().next();
        // Replaces whatever test links the fetched defect already had.
        defect.setValue(test);

        egea.getVerbose().reportMsg(
                thisMethod + " => Enlazando defecto a: testSuite=" + testSuiteId + " - testId=" + testId);

        // The log line above is written before the put, so it appears even when the update fails.
        apiUtils.putDefect(defectCollection);
    }

    /**
     * Returns the id of the defect's phase reference.
     */
    public String getStatusIssue(String idDefecto) throws NoSuchElementException {

        OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);

        EntityModel defect = defectCollection.iterator().next();

        // Assumes phase is a reference field; if it is absent the next line throws
        // NullPointerException.
        ReferenceFieldModel phaseField = (ReferenceFieldModel) defect.getValue("phase");
        EntityModel phase = phaseField.getValue();

        return phase.getId();
    }

    /**
     * Changes the phase by rewriting the id inside the fetched phase entity and setting that same
     * field back before putting the defect.
     */
    public void setStatusIssue(String idDefecto, String status) throws NoSuchElementException {
        OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);

        EntityModel defect = defectCollection.iterator().next();

        ReferenceFieldModel phaseField = (ReferenceFieldModel) defect.getValue("phase");
        EntityModel phase = phaseField.getValue();
        // Only the id is replaced; any other fields the nested phase entity carried are sent as
        // fetched.
        phase.setValue(new StringFieldModel("id", status));

        defect.setValue(phaseField);

        apiUtils.putDefect(defectCollection);
    }

    /**
     * Counts newline characters in the defect description after the first HTML/body wrapper is
     * removed.
     */
    public int getCountDescriptionIssue(String idDefecto) throws NoSuchElementException {

        OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);

        EntityModel defect = defectCollection.iterator().next();

        // A null description value throws NullPointerException here, outside the try, so it
        // reaches the caller.
        String description = defect.getValue("description").getValue().toString();
        description = description.replaceFirst("<html><body>", "");
        // The closing tags become one newline, so the last line is counted too:
        // "<html><body>a\nb</body></html>" becomes "a\nb\n" and yields 2.
        description = description.replaceFirst("</body></html>", "\n");
        int cont, pos;

        try {
            cont = 0; // Contador de lineas
            pos = description.indexOf("\n");

            while (pos != -1) {
                cont++; // Incrementa el numero de lineas
                pos = description.indexOf("\n", pos + 1);
            }

        } catch (Exception e) {
            // The loop only calls indexOf on a non-null string, so -1 serves as a fallback value.
            cont = -1;
        }
        return cont;
    }

    /**
     * Looks the suite up again by name and module instead of using testSuiteId, builds a
     * not_completed run for releaseId, posts it, and stores the new id in suiteRunId as well as
     * returning it.
     */
    public String crearRun(String nombreRun) throws NoSuchElementException {

        String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
        egea.getVerbose().reportMsg(thisMethod + " => Creando nueva Test Run con nombre=" + nombreRun);

        // Obtengo el test suite en memoria.
        OctaneCollection<EntityModel> testSuiteCollection = apiUtils.getTestsByName(testSuiteName, appModuleName);
        
        // No suite with that name throws NoSuchElementException and no run is created.
        EntityModel testSuite = testSuiteCollection.iterator().next();

        // Construyo el run a subir
        EntityModel runSuite = new RunBuilder(nombreRun, "list_node.run_native_status.not_completed",
                releaseId, testSuite).build();

        OctaneCollection<EntityModel> runSuiteCollection = apiUtils.postSingleSuiteRun(runSuite);

        // Side effect: calling this directly also redirects every later reportaResultado to the
        // new run.
        suiteRunId = runSuiteCollection.iterator().next().getId();
        egea.getVerbose().reportMsg(thisMethod + " => suiteRunId=" + suiteRunId);
        return suiteRunId;
    }

    /**
     * sharedSpace and workspace must parse as long values, otherwise NumberFormatException
     * propagates. On NoSuchMethodError the trace is printed and the error is rethrown.
     */
    private Octane authentication(String url, String clientId, String clientSecret, String sharedSpace,
            String workspace) {
        // Client id and secret authenticate as an API client, not as a user session.
        Authentication sc = new SimpleClientAuthentication(clientId, clientSecret);
        Octane octane = null;
        try {
            octane = new Octane.Builder(sc).Server(url).sharedSpace(Long.valueOf(sharedSpace))
                    .workSpace(Long.valueOf(workspace)).build();
        } catch (java.lang.NoSuchMethodError e) {
            e.printStackTrace();
            throw e;
        }
        return octane;

    }

    // Método auxiliar.
    // Convierte EGEA.resultado a Octane.native_status
    private String resultadoToRunNativeStatusId(String resultado) {
        String ret;
        // The switch matches exactly and case-sensitively, so "ok" falls to the default branch.
        switch (resultado) {
            case "OK":
                ret = "list_node.run_native_status.passed";
                break;
            case "KO":
                ret = "list_node.run_native_status.failed";
                break;
            case "UNSPECIFIED":
                ret = "list_node.run_native_status.not_completed";
                break;
            case "UNEXECUTED":
                ret = "list_node.run_native_status.skipped";
                break;
            case "BQ":
                ret = "list_node.run_native_status.blocked";
                break;
            // Gives the same status as UNSPECIFIED, so unknown codes are reported as not
            // completed.
            default:
                ret = "list_node.run_native_status.not_completed";
                break;
        }
        return ret;
    }

    private OctaneCollection<EntityModel> extractRunsFromSuiteRun(String runSuiteId) throws NoSuchElementException {
        OctaneCollection<EntityModel> runSuiteCollection = apiUtils.getSuiteRunById(runSuiteId);
        FieldModel<EntityModel> runsInSuite = runSuiteCollection.iterator().next().getValue("runs_in_suite");
        // Unchecked cast relying on runs_in_suite holding a collection; linkDefectToRuns then
        // filters and extends the returned collection.
        OctaneCollection<EntityModel> runsInSuiteCollection = (OctaneCollection<EntityModel>) runsInSuite.getValue();
        return runsInSuiteCollection;
    }

    @Override
    public String toString() {
        // Puts each configuration and id field on its own tab-indented line.
        return "OctaneManager [\n\turl=" + url + "\n\tclientId=" + clientId + "\n\tclientSecret=" + clientSecret
                + "\n\tsharedSpaceId=" + sharedSpaceId + "\n\tworkspaceId=" + workspaceId + "\n\tworkspaceName=" + workspaceName
                + "\n\treleaseId=" + releaseId + "\n\ttestSuiteName=" + testSuiteName
                + "\n\ttestSuiteId=" + testSuiteId + "\n\tsuiteRunName=" + suiteRunName + "\n\tsuiteRunId=" + suiteRunId
                + "\n\ttestName=" + testName + "\n\ttestId=" + testId + "\n\ttestRunId=" + testRunId + "\n\tdefectId="
                + defectId + "\n\tappModuleName=" + appModuleName + "\n\tappModuleId=" + appModuleId + "\n]";
    }

    /**
     * Package-private, so only code in this package can read or replace the helper.
     */
    ApiUtils getApiUtils() {
        return this.apiUtils;
    }

    void setApiUtils(ApiUtils apiUtils) {
        // Replacing it does not rebuild octane, so attachment uploads keep using the client built
        // in the constructor.
        this.apiUtils = apiUtils;
    }
}
