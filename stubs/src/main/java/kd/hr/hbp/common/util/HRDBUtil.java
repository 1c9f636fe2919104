// Stand-in for the host platform: runs raw SQL with ? parameters on the in-memory database.
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;

public final class HRDBUtil {

    private HRDBUtil() {
    }

    /**
     * The algo key and DB route are ignored in this stub, so every query runs on the one in-memory
     * store, whereas the platform sends the SQL to the database that the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = DataStore.get().query(sql, params).stream().map(MapRow::new).collect(Collectors.toList());
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            @Override
            public void close() {
            }
        };
    }

    private static final class MapRow implements Row {

        private final Map<String, Object> record;

        private MapRow(Map<String, Object> record) {
            this.record = record;
        }

        private Object get(String column) {
            return record.get(column.toLowerCase());
        }

        @Override
        public Long getLong(String column) {
            return DynamicObject.toLong(get(column));
        }

        @Override
        public String getString(String column) {
            Object value = get(column);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public Date getDate(String column) {
            Object value = get(column);
            return value instanceof Date ? new Date(((Date) value).getTime()) : null;
        }

        @Override
        public Boolean getBoolean(String column) {
            return DynamicObject.toBoolean(get(column));
        }

        @Override
        public Integer getInteger(String column) {
            Object value = get(column);
            return value == null ? null : value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString()).intValue();
        }
    }
}
