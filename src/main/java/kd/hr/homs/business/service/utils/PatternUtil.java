package kd.hr.homs.business.service.utils;

/**
 * 属性名规则
 */
public class PatternUtil {

    /**
     * 扩展字段（二次开发添加的字段）以“开发商标识_”开头，标准字段名不含下划线
     *
     * @param propertyName 属性名
     * @return 是否为扩展字段
     */
    public static boolean isExProperty(String propertyName) {
        return propertyName != null && propertyName.indexOf('_') > 0;
    }
}
