package com.peltenor.util.sourcing.condition;

public class SourcingConditionConstants {

    /**
     * Each scope is applied per element. On an empty array, ALL and NONE pass and ANY fails.
     */
    public enum SourcingConditionScope {
        /**
         * All items in the context must meet the condition.
         */
        ALL,

        /**
         * Any of items in the collection must meet the condition.
         */
        ANY,

        /**
         * No items in the context should meet the condition.
         */
        NONE
    }

}
