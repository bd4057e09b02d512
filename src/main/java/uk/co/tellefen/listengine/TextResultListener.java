/*
 * Callback returning input text with its column name and output parameters.
 */
package uk.co.tellefen.listengine;

public interface TextResultListener {
    void onResult(String inputData, String columnName, String outputParams);
}
