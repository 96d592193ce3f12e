package tools.octane;

import com.hpe.adm.nga.sdk.Octane;
import com.hpe.adm.nga.sdk.entities.EntityList;
import com.hpe.adm.nga.sdk.entities.EntityList.Entities;
import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.entities.get.GetEntities;
import com.hpe.adm.nga.sdk.entities.get.GetEntity;
import com.hpe.adm.nga.sdk.model.EntityModel;
import com.hpe.adm.nga.sdk.model.FieldModel;
import com.hpe.adm.nga.sdk.query.Query;
import com.hpe.adm.nga.sdk.query.Query.QueryBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;

import static com.hpe.adm.nga.sdk.query.Query.statement;
import static com.hpe.adm.nga.sdk.query.QueryMethod.EqualTo;

/**
 * Clase que contiene las funciones necesarias para realizar el match 
 * entre los raw_data de los resultados y las entidades de Octane.
 * 
 * Esta clase se construye para implementar todas las querys con las que recibir
 * los casos de prueba de Octane.
 *
 */
class ApiUtils {

    /**
     * These entity names are passed to octane.entityList in the constructor. Each list is bound
     * once there and reused by every request on that type.
     */
    private static final String TEST_ENTITY = "tests";
    private static final String DEFECT_ENTITY = "defects";
    private static final String MANUAL_RUN_ENTITY = "manual_runs";
    private static final String SUITE_RUN_ENTITY = "suite_run";
    private static final String WORK_ITEMS_ENTITY = "work_items";
    private static final String WORKSPACE_ENTITY = "";
    private static final String PHASE_ENTITY = "phases";
    private static final String APPLICATION_MODULES_ENTITY = "application_modules";

    private final EntityList testEntityList;
    private final EntityList defectEntityList;
    private final EntityList manualRunEntityList;
    private final EntityList suiteRunEntityList;
    private final EntityList workItemsEntityList;
    private final EntityList workspaceEntityList;
    private final EntityList phaseEntityList;
    private final EntityList applicationModulesEntityList;

    /**
     * Constructor
     * 
     * Crea una instancia de la clase a través de un objeto Octane proporcionado.
     * 
     * @param octane Interfaz que utilizan las llamadas a la API.
     */
    public ApiUtils(Octane octane) {

        // Every entity list is created once from the given Octane object, so all methods on this
        // instance work against the workspace that object points to.
        testEntityList = octane.entityList(TEST_ENTITY);
        defectEntityList = octane.entityList(DEFECT_ENTITY);
        manualRunEntityList = octane.entityList(MANUAL_RUN_ENTITY);
        suiteRunEntityList = octane.entityList(SUITE_RUN_ENTITY);
        workItemsEntityList = octane.entityList(WORK_ITEMS_ENTITY);
        workspaceEntityList = octane.entityList(WORKSPACE_ENTITY);
        phaseEntityList = octane.entityList(PHASE_ENTITY);
        applicationModulesEntityList = octane.entityList(APPLICATION_MODULES_ENTITY);

    }

    /**
     * Obtiene todos los "Test" del espacio de trabajo seleccionado.
     * 
     * @return Lista de entidades "Test" seleccionados.
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición.
     */
    public OctaneCollection<EntityModel> getAllTests() throws NoSuchElementException {

        // Only these fields are requested, so other fields on the returned tests are not filled
        // in. A caller that needs more must add them here.
        GetEntities ge = testEntityList.get().addFields("name", "backlog_coverage", "subtype");

        OctaneCollection<EntityModel> oc = ge.execute();

        // A null or empty result becomes a NoSuchElementException, so callers never receive an
        // empty collection and must catch the exception to handle "not found". The lookup methods
        // below follow the same rule.
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException("No se ha encontrado ningún \"Test\"");
    }

    /**
     * Obtiene los elementos "Test" del espacio de trabajo seleccionado que
     * cumplan las condiciones de la query.
     * 
     * @param query Consulta que deben cumplir las entidades solicitadas (campos,
     *              etc...).
     * @return Lista de entidades "Test" seleccionados.
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getTests(Query query) throws NoSuchElementException {
        // This uses the same field set as getAllTests, so every test lookup returns entities of
        // the same shape.
        GetEntities ge = testEntityList//
                .get()//
                .addFields("name", "backlog_coverage", "subtype");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ningún \"Test\" que cumpla con las condiciones de la query");
    }

    /**
     * Obtiene todos los "Test" con el nombre proporcionado del espacio de trabajo
     * seleccionado (filtrando con una estructura como la siguiente "'Application
     * Modules' + query"), retornando los elementos que cumplan las condiciones de la
     * consulta.
     * 
     * @param testName
     * @param appModuleName
     * @return Lista de entidades "Test" con el nombre y "Application Module"
     *         proporcionados.
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getTestsByName(String testName, String appModuleName)
            throws NoSuchElementException {

        // The name must match exactly on the server; this is not a partial or substring search.
        QueryBuilder queryBuilder = statement("name", EqualTo, testName);

        // A null module name skips the module filter, and so do the placeholder names "Application
        // Modules" and "Unassigned" in any case. In that case the search is by test name alone.
        if (appModuleName != null
                && !"Application Modules".equalsIgnoreCase(appModuleName)
                && !"Unassigned".equalsIgnoreCase(appModuleName)) {
            
            // When no module has this name, this throws NoSuchElementException before the test
            // query runs, and the exception leaves this method.
            OctaneCollection<EntityModel> appModule = getApplicationModuleByName(appModuleName);
    
            // Only the first module returned is used. If several modules share the name, tests
            // under the other modules are not matched.
            String appModuleId = appModule.iterator().next().getId();
    
            // This is a reference filter: a test matches when one of its application_modules has
            // this id.
            queryBuilder = queryBuilder.and(statement("application_modules", EqualTo, statement("id", EqualTo, appModuleId)));

        }

        Query query = queryBuilder.build();

        GetEntities ge = testEntityList//
                .get()//
                .addFields("name", "backlog_coverage", "subtype");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ningún \"Test\" con nombre=" + testName + " y \"Application Module\"=" + appModuleName);

    }

    /**
     * Obtiene todos los "Test" con el id proporcionado del espacio de trabajo
     * seleccionado, retornando los elementos que cumplan las condiciones de la
     * consulta.
     * 
     * @param id
     * @return Lista de entidades "Test" con el id proporcionado
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getTestsById(String id) throws NoSuchElementException {

        // The id is compared for equality, so at most the matching test is expected, but the
        // result is still returned as a collection.
        QueryBuilder queryBuilder = statement("id", EqualTo, id);

        Query query = queryBuilder.build();

        GetEntities ge = testEntityList//
                .get()//
                .addFields("name", "backlog_coverage", "subtype");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ningún \"Test\" con id=" + id);
    }

    /**
     * Obtiene todos los elementos de tipo "Test" del espacio de trabajo
     * seleccionado, que tengan asociado un "Application Module" con el nombre
     * proporcionado.
     * 
     * @param appModuleName
     * @return Lista de entidades "Test" con un "Application Module"
     *         proporcionado.
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getAllTestsByApplicationModuleName(String appModuleName)
            throws NoSuchElementException {

        // As in getTestsByName, a missing module throws and only the first module's id is used
        // when names repeat. Unlike there, a null name or a placeholder name is not skipped here.
        OctaneCollection<EntityModel> appModule = getApplicationModuleByName(appModuleName);

        String appModuleId = appModule.iterator().next().getId();

        QueryBuilder queryBuilder = statement("application_modules", EqualTo,
                statement("id", EqualTo, appModuleId));

        Query query = queryBuilder.build();

        GetEntities ge = testEntityList//
                .get()//
                .addFields("name", "backlog_coverage", "subtype");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ningún \"Test\" con \"Application Module\"=" + appModuleName);

    }

    /**
     * Crea un elemento de tipo "Defect" en el espacio de trabajo seleccionado
     * 
     * @return Lista de entidades "Defect" creadas.
     */
    public OctaneCollection<EntityModel> postSingleDefect(EntityModel entityModel) {

        // The single entity is wrapped in a mutable list for the create request. The returned
        // collection holds what the server created from it.
        OctaneCollection<EntityModel> createdEntities = defectEntityList
                .create()//
                .entities(new ArrayList<>(Collections.singletonList(entityModel)))//
                .execute();

        return createdEntities;
    }

    /**
     * Obtiene el elemento tipo "Defect" con el identificador proporcionado
     * 
     * @return "Defect" con el id proporcionado.
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getDefectById(String id) {

        QueryBuilder queryBuilder = statement("id", EqualTo, id);

        Query query = queryBuilder.build();

        // Only these fields are populated on the returned defect, including phase, which callers
        // can change through putDefect.
        GetEntities ge = defectEntityList//
                .get()//
                .addFields("name", "attachments", "test", "description", "phase");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ningún \"Defect\" con id=" + id);
    }

    /**
     * Actualiza o modifica un "Defect" con los campos proporcionados.
     * 
     */
    public void putDefect(OctaneCollection<EntityModel> entities) {

        // All entities in the collection are sent in one update request.
        defectEntityList//
                .update()//
                .entities(entities)//
                .execute();

    }

    /**
     * Crea un elemento de tipo "Manual Run" en el espacio de trabajo seleccionado
     * 
     * @return Lista de entidades "Manual Run" creadas.
     */
    public OctaneCollection<EntityModel> postSingleManualRun(EntityModel entityModel) {

        OctaneCollection<EntityModel> createdEntities = manualRunEntityList
                .create()//
                .entities(new ArrayList<>(Collections.singletonList(entityModel)))//
                .execute();

        return createdEntities;
    }

    /**
     * Obtiene el elemento tipo "Manual Run" con el identificador proporcionado
     * 
     * @return Lista con el "Manual Run" con el id proporcionado.
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getManualRunById(String id) throws NoSuchElementException {

        QueryBuilder queryBuilder = statement("id", EqualTo, id);

        Query query = queryBuilder.build();

        // Only these fields are populated on the returned manual run, including native_status.
        GetEntities ge = manualRunEntityList//
                .get()//
                .addFields("name", "test_name", "test", "native_status");

        OctaneCollection<EntityModel> oc = ge.query(query).execute();

        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ninguna \"Manual Run\" con id=" + id);
    }

    /**
     * Actualiza o modifica un "Manual Run" con los campos proporcionados.
     * 
     * @param entities Entidades "Manual Run" con los campos que se modificaran
     */
    public void putManualRun(OctaneCollection<EntityModel> entities) {

        manualRunEntityList//
                .update()//
                .entities(entities)//
                .execute();
    }

    /**
     * Devuelve el "Manual Run" perteneciente a la "Suite Run" proporcionada y al
     * "Test" con el ID proporcionado.
     * 
     * @param parentSuiteId
     * @param testId
     * @return Lista de entidades "Manual Run".
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getManualRunBySuiteRunIdAndTestId(String parentSuiteId, String testId)
            throws NoSuchElementException {

        // Both conditions must hold: the run's parent_suite has parentSuiteId and its test has
        // testId. Both are reference filters by id.
        QueryBuilder queryBuilder = statement("parent_suite", EqualTo,
                statement("id", EqualTo, parentSuiteId)).and(statement("test", EqualTo, statement("id", EqualTo, testId)));

        Query query = queryBuilder.build();

        GetEntities ge = manualRunEntityList//
                .get()//
                .addFields("name", "test_name", "test", "native_status");

        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ninguna \"Manual Run\" para la \"Suite Run\" con id=" + parentSuiteId
                            + " y el \"Test\" con id=" + testId);
    }

    /**
     * Crea un elemento de tipo "Suite Run" en el espacio de trabajo seleccionado
     * 
     * @param suiteRun "Suite Run" con los campos proporcionados al crearse.
     * @return Lista de entidades "Suite Run" creadas.
     */
    public OctaneCollection<EntityModel> postSingleSuiteRun(EntityModel suiteRun) {

        OctaneCollection<EntityModel> createdEntities = suiteRunEntityList
                .create()//
                .entities(new ArrayList<>(Collections.singletonList(suiteRun)))//
                .execute();

        return createdEntities;
    }

    /**
     * Obtiene el elemento tipo "Suite Run" con el identificador proporcionado
     * 
     * @return Lista de "Suite Runs" con el id proporcionado
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getSuiteRunById(String id) throws NoSuchElementException {

        QueryBuilder queryBuilder = statement("id", EqualTo, id);

        Query query = queryBuilder.build();

        // runs_in_suite is requested so that the manual runs of the suite can be reached from the
        // returned entity.
        GetEntities ge = suiteRunEntityList//
                .get()//
                .addFields("name", "runs_in_suite");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ninguna \"Suite Run\" con id=" + id);
    }

    /**
     * Obtiene el elemento tipo "Suite Run" con el nombre proporcionado y, si se
     * indica, perteneciente a la "Test Suite" con el id proporcionado.
     * 
     * @return Lista de "Suite Runs" con el nombre y "Test Suite" proporcionados
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getSuiteRunByName(String name, String testSuiteId)
            throws NoSuchElementException {

        QueryBuilder queryBuilder = statement("name", EqualTo, name);
        // With a null testSuiteId the search is by name alone, so any suite run with that name in
        // the workspace can match. The error message then shows id=null.
        if (testSuiteId != null)
            queryBuilder = queryBuilder.and(statement("test", EqualTo, statement("id", EqualTo, testSuiteId)));

        Query query = queryBuilder.build();

        GetEntities ge = suiteRunEntityList//
                .get()//
                .addFields("name", "runs_in_suite");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ninguna \"Suite Run\" con nombre=" + name+" perteneciente a la \"Test Suite\" con id="+testSuiteId+". " +
                    	"Se recomienda revisar el nombre proporcionado para la \"Test Suite\" y la \"Suite Run\"." +
                    	" también es posible que haya varias \"Test Suite\" con el mismo nombre y sea necesario especificar el \"Application Module\".");
    }

    /**
     * Actualiza o modifica un "Suite Run" con los campos proporcionados.
     * 
     * @param entities Entidades "Suite Run" con los campos que se modificaran
     */
    public void putSuiteRun(OctaneCollection<EntityModel> entities) {

        // All entities in the collection are sent in one update request.
        suiteRunEntityList//
                .update()//
                .entities(entities)//
                .execute();
    }

    /**
     * Crea un elemento de tipo "Work Item" en el espacio de trabajo seleccionado
     * 
     * @return Lista de entidades "Work Item" creadas.
     */
    public OctaneCollection<EntityModel> postSingleWorkItem(EntityModel entityModel) {

        OctaneCollection<EntityModel> createdEntities = workItemsEntityList
                .create()//
                .entities(new ArrayList<>(Collections.singletonList(entityModel)))//
                .execute();

        return createdEntities;
    }

    /**
     * Obtiene el elemento tipo "Work Item" con el identificador proporcionado
     * 
     * @return "Work Items" con el id proporcionado.
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getWorkItemById(String id) throws NoSuchElementException {

        QueryBuilder queryBuilder = statement("id", EqualTo, id);

        Query query = queryBuilder.build();

        // Only "run" is requested for work items, so other fields on the result are not filled in.
        GetEntities ge = workItemsEntityList//
                .get()//
                .addFields("run");
        OctaneCollection<EntityModel> oc = ge.query(query).execute();
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else
            throw new NoSuchElementException(
                    "No se ha encontrado ningún \"Work Item\" con id=" + id);
    }

    /**
     * Actualiza o modifica un "Work Item" con los campos proporcionados.
     * 
     */
    public void putWorkItem(OctaneCollection<EntityModel> entities) {

        workItemsEntityList//
                .update()//
                .entities(entities)//
                .execute();

    }

    /**
     * Devuelve el nombre del espacio de trabajo actual.
     * 
     * @return Nombre del espacio de trabajo
     */
    public String getWorkspaceName() {
        // If the name field or its value comes back null, this ends in a NullPointerException
        // rather than a default name.
        Entities entity = workspaceEntityList.at(WORKSPACE_ENTITY);
        GetEntity get = entity.get().addFields("name");
        EntityModel entityModel = get.execute();
        FieldModel nameField = entityModel.getValue("name");
        Object value = nameField.getValue();
        return value.toString();
    }

    /**
     * Devuelve el listado de phases de los defectos.
     * 
     * 
     * @return Lista de entidades "Phase" de Defectos.
     */
    public OctaneCollection<EntityModel> getDefectPhases() {

        // The phase list is filtered on its entity field, so only defect phases are returned.
        QueryBuilder queryBuilder = statement("entity", EqualTo, "defect");

        Query query = queryBuilder.build();

        GetEntities ge = phaseEntityList//
                .get();

        // Unlike the lookups above, a null or empty result is returned as is, with no exception,
        // so callers must handle both cases.
        OctaneCollection<EntityModel> oc = ge//
                .query(query)//
                .execute();

        return oc;
    }

    /**
     * Devuelve el listado de Application Modules dado un nombre.
     * 
     * 
     * @return "Application Module" cuyo nombre coincida con el proporcionado
     * @throws NoSuchElementException si no se encuentra ningún elemento que cumpla
     *                                la condición o el error de la llamada.
     */
    public OctaneCollection<EntityModel> getApplicationModuleByName(String name) throws NoSuchElementException {

        QueryBuilder queryBuilder = statement("name", EqualTo, name);

        Query query = queryBuilder.build();

        GetEntities ge = applicationModulesEntityList//
                .get();

        OctaneCollection<EntityModel> oc = ge//
                .query(query)//
                .execute();

        // The first attempt uses the name exactly as given.
        if (oc != null && oc.getTotalCount() != 0) {
            return oc;
        } else {
            // The second attempt runs only when the first found nothing. It uses the name
            // re-decoded as UTF-8.
            queryBuilder = statement("name", EqualTo, encodeStringToUtf8(name));

            query = queryBuilder.build();

            // The same GetEntities request is reused, this time with the new query.
            oc = ge.query(query).execute();

            if (oc != null && oc.getTotalCount() != 0) {
                return oc;
            } else
                throw new NoSuchElementException(
                        "No se ha encontrado ningún \"Application Module\" con nombre=" + name);
        }
    }

    /**
     * This encodes with the platform default charset, then decodes those bytes as UTF-8. When the
     * default charset is UTF-8, the result equals the input, so the retry repeats the same query.
     * A null input gives null.
     */
    private String encodeStringToUtf8(String stringToConvert) {
        String newString = null;
        if (stringToConvert != null) {
            byte[] bytes = stringToConvert.getBytes();
            // Re-read the platform-default bytes as UTF-8
            newString = new String(bytes, StandardCharsets.UTF_8);
        }
        return newString;
    }
}
