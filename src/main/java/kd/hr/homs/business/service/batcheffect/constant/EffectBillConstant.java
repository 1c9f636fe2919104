/*
 * Shared constants for bill effect: the primary-key fields left alone when entry data is copied
 * onto a stored version, the long-number separator, the five-digit width of each sort-code level,
 * and the structure project id.
 */
package kd.hr.homs.business.service.batcheffect.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 生效单常量
 */
public class EffectBillConstant {

    /**
     * 分录数据拷入已存版本时不覆盖的主键字段
     */
    public static final Set<String> ID_IGNORE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("id", "boid")));

    /**
     * 行政组织架构长编码分隔符
     */
    public static final String STRUCT_LONG_NUMBER_SEPARATOR = "!";

    /**
     * 排序码每级的位数（排序号最大99999）
     */
    public static final int SORT_CODE_SEGMENT_LENGTH = 5;

    /**
     * 行政组织架构项目
     */
    public static final long ADMIN_STRUCT_PROJECT = 1010L;

    /**
     * Private so the class is used only through its static fields.
     */
    private EffectBillConstant() {
    }
}
