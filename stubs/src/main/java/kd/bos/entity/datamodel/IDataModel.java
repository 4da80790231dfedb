// Stand-in: the platform's form data model over the form's data object; standin.form.DataModel implements it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	void setItemValueByID(String key, Object id);

	void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id, boolean flag);

	int createNewEntryRow(String entry);

	int[] batchCreateNewEntryRow(String entry, int count);

	void deleteEntryData(String entry);

	int getEntryRowCount(String entry);

	DynamicObjectCollection getEntryEntity(String entry);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	BasedataEntityType getDataEntityType();

	IDataEntityProperty getProperty(String key);

	void setDataChanged(boolean changed);

	void clearNoDataRow();
}
