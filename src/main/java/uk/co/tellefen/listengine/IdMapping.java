/*
 * Pairs a long key with a long value. Instances sort by key alone, and findValue does a linear
 * lookup over a list of them.
 */
package uk.co.tellefen.listengine;

import java.util.List;

public class IdMapping implements Comparable
{
    private long key, value;

    @Override
    public int compareTo(Object aThat)
    {
        return compareKeys((IdMapping)aThat);
    }

    public IdMapping(long key, long value)
    {
        setKey(key);
        setValue(value);
    }

    /**
     * @return the key
     */
    public long getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(long key) {
        this.key = key;
    }

    /**
     * @return the value
     */
    public long getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(long value) {
        this.value = value;
    }

    public static long findValue(List<IdMapping> mappings, long id)
    {
        // -1 is returned when no mapping has the key; with duplicate keys the first match in list
        // order wins.
        long result=-1;

        for (IdMapping mapping:mappings)
        {
            if (mapping.getKey()==id)
            {
                result=mapping.getValue();
                break;
            }
        }

        return result;
    }


    /**
     * Compares with explicit checks rather than subtracting, so the long difference is never
     * narrowed to an int.
     */
    public int compareKeys(IdMapping aThat)
    {
        if (key < aThat.key) return -1;
        if (key > aThat.key) return 1;
        return 0;
    }

}
