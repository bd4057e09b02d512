/*
 * Three plain int constants, 1 to 3, to compare stored business type codes against.
 */
package uk.co.tellefen.listengine;

/**
 * The stored codes of the business types (property 219), in the order of the business type
 * labels.
 */
public class BusinessTypeCodes {

    public static final int FIRST = 1;
    public static final int SECOND = 2;
    public static final int THIRD = 3;
}
