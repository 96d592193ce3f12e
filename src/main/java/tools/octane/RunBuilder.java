/*
 * Assembles the fields of an Octane run entity. The constructor turns a name, a native status, a
 * release id and a test entity into the first four fields. The description and defects methods add
 * to the same set and return the builder for chaining, and build wraps that set in an EntityModel.
 */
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

class RunBuilder {

	private Set<FieldModel> entityFields;

	public RunBuilder(String name, String nativeStatus, String releaseId, EntityModel test) {
		FieldModel<String> nameField = new StringFieldModel("name", name);
		String nativeStatusId = null;
		// Maps the shorthand KO and OK to the failed and passed list node ids; any other value is
		// used unchanged as the list node id, and a null status throws NullPointerException from
		// the String switch.
		switch(nativeStatus){
		case "KO":
			nativeStatusId = "list_node.run_native_status.failed";
			break;
		case "OK":
			nativeStatusId = "list_node.run_native_status.passed";
			break;
		default:
			nativeStatusId = nativeStatus;
		}
		FieldModel<EntityModel> nativeStatusField = new ReferenceFieldModel("native_status", new EntityModel(new HashSet<FieldModel>(
				Arrays.asList(new StringFieldModel("type", "list_node"), new StringFieldModel("id", nativeStatusId)))));
		FieldModel<EntityModel> releaseField = new ReferenceFieldModel("release", new EntityModel(new HashSet<FieldModel>(
				Arrays.asList(new StringFieldModel("type", "release"), new StringFieldModel("id", releaseId)))));
		// The test entity is referenced as given, while status and release are built here from a
		// type and an id.
		FieldModel<EntityModel> testField = new ReferenceFieldModel("test", test);
		entityFields = new HashSet<FieldModel>(Arrays.asList(nameField, nativeStatusField, releaseField, testField));
	}

	public RunBuilder description(String desc) {
		FieldModel<String> descriptionField = new StringFieldModel("description", desc);
		entityFields.add(descriptionField);
		return this;
	}

	public RunBuilder defects(OctaneCollection<EntityModel> defects){
		MultiReferenceFieldModel defectsField = new MultiReferenceFieldModel("defect",defects);
		entityFields.add(defectsField);
		return this;
	}
	
	
	public EntityModel build() {
		EntityModel entityModel = new EntityModel(entityFields);
		return entityModel;
	}

}
