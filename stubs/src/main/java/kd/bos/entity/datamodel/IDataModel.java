// Stand-in for the host platform: the data model of an open form, handed in by the host.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    void setDataChanged(boolean changed);
}
