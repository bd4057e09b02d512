/*
 * Stand-in for AChartEngine's IndexXYMap: a map of x values to y values, kept in x order.
 */
package org.achartengine.util;

import java.util.TreeMap;

public class IndexXYMap<K, V> extends TreeMap<K, V> {
}
