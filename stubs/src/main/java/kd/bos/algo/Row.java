// Stand-in for the host platform: one row of a DataSet; columns by label, case-insensitively.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Long getLong(String column);

    String getString(String column);

    Date getDate(String column);

    Boolean getBoolean(String column);

    Integer getInteger(String column);
}
