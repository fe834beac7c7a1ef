package com.ixnotia.admediation.type;

/**
 * Cache group grades. Each value is a single bit, so grades combine with bitwise OR; Default (0)
 * matches every grade.
 */
public enum DGAdCacheGroupGrade {
    Default(0), High(0x01), Middle(0x02), Low(0x04);

    private final long mValue;

    DGAdCacheGroupGrade(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    /**
     * The OR of every grade.
     */
    public static long allValues() {
        return High.getValue() | Middle.getValue() | Low.getValue();
    }

    /**
     * Only exact single values match; anything else yields Default.
     */
    public static DGAdCacheGroupGrade parse(long value) {
        for (DGAdCacheGroupGrade grade : values()) {
            if (grade.getValue() == value) {
                return grade;
            }
        }
        return Default;
    }
}
