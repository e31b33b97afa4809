/*
 * Compares two numeric values of any type by turning each into a BigDecimal first, with null
 * counting as zero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/**
 * @description: 数值工具
 */
public class NumberHelper {

    /**
     * @description 两个数值按BigDecimal比较，空值视为0
     */
    public static int compareValue(Object value1, Object value2) {
        return toBigDecimal(value1).compareTo(toBigDecimal(value2));
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other types go through toString, so the Integer 5 and the string "5.00" compare as 0
        // because compareTo ignores scale; a non-numeric string throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
