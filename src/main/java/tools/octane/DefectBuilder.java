package tools.octane;

import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.model.EntityModel;
import com.hpe.adm.nga.sdk.model.FieldModel;
import com.hpe.adm.nga.sdk.model.MultiReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.ReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.StringFieldModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Clase que recibe los diferentes campos que configuran una entidad de tipo
 * "Defect" en Octane y la construye.
 * 
 * Esta clase se construye para facilitar la construcción de objetos defectos,
 * ya que el orden en el que se reciben los campos puede ser confuso si se
 * tiene que usar en repetidas ocasiones.
 *
 */
class DefectBuilder {
	
	/**
	 * Every defect built here carries this type value, whatever the constructor arguments are.
	 */
	private static final String TYPE="defect";
	
	/**
	 * Fields accumulate in this set as builder methods are called, and build passes the set to the
	 * EntityModel.
	 */
	private Set<FieldModel> entityFields;
	
	/**
	 * Constructor.
	 *
	 * Crea un nuevo objeto tipo "Defect" con los parámetros proporcionados.
	 *
	 * @param name Nombre asignado al defecto.
	 * @param parentId ID del defecto "padre" (no se utiliza).
	 * @param phaseId identificador de la fase del ciclo de un defecto.
	 */
	public DefectBuilder(String name, String parentId, String phaseId) {
		
		FieldModel<String> typeField = new StringFieldModel("type", TYPE);
		
		FieldModel<String> nameField = new StringFieldModel("name", name);
		
		// The phase is a reference, sent as a nested entity that holds only type "phase" and the
		// given id.
		FieldModel<EntityModel> phaseField = new ReferenceFieldModel("phase", new EntityModel(new HashSet<>(Arrays.asList(
				new StringFieldModel("type", "phase"), 
				new StringFieldModel("id", phaseId)))));
		
		// The three constructor fields are always present, and the methods below add optional
		// fields.
		entityFields = new HashSet<>(Arrays.asList(
				typeField,
				nameField,
				phaseField));
	}
	
	/**
	 * Función que añade el parámetro de la descripción a la entidad tipo "Defect".
	 *
	 * @param desc Descripción del defecto.
	 * @return instancia de la clase {@link DefectBuilder}
	 */
	public DefectBuilder description(String desc) {
		
		FieldModel<String> descriptionField = new StringFieldModel("description", desc);
		
		entityFields.add(descriptionField);
		
		return this;
	}
	
	/**
	 * Función que añade el parámetro de los "Application Modules" a la entidad tipo "Defect".
	 *
	 * @param appModules Lista de entidades "Application Modules" asociados al defecto.
	 * @return instancia de la clase {@link DefectBuilder}
	 */
	public DefectBuilder applicationModules(OctaneCollection<EntityModel> appModules) {
		
		// Each optional method adds one multi-reference field to the set and returns this, so
		// calls can be chained before build.
		MultiReferenceFieldModel appModulesField = new MultiReferenceFieldModel("application_modules", appModules);
		
		entityFields.add(appModulesField);
		
		return this;
	}
	
	/**
	 * Función que añade el parámetro del "Test" a la entidad tipo "Defect".
	 *
	 * @param tests Lista de entidades "Test" asociados al defecto.
	 * @return instancia de la clase {@link DefectBuilder}
	 */
	public DefectBuilder tests(OctaneCollection<EntityModel> tests) {
		
		MultiReferenceFieldModel testField = new MultiReferenceFieldModel("test", tests);
		
		entityFields.add(testField);
		
		return this;
	}
	
	/**
	 * Función que añade el parámetro "Linked Items" (ver correspondiente en Octane) 
	 * a la entidad tipo "Defect".
	 *
	 * @param tests Lista de entidades "Test" asociados al defecto.
	 * @return instancia de la clase {@link DefectBuilder}
	 */
	public DefectBuilder linkedItems1(OctaneCollection<EntityModel> tests) {
		
		// linked_items1 is the field name sent to the server. It takes the same collection type as
		// tests.
		MultiReferenceFieldModel testField = new MultiReferenceFieldModel("linked_items1", tests);
		
		entityFields.add(testField);
		
		return this;
	}

	/**
	 * Construye el objeto de tipo "Defect" con los atributos proporcionados
	 *
	 * @return el objeto "Defect" construido.
	 */
	public EntityModel build() {
		
		EntityModel entityModel = new EntityModel(entityFields);
		
		return entityModel;
	}
}
