/*
 * Holds a map camera target: a LatLng position with a zoom and map type, which stay at 15 and 0
 * unless the four-argument constructor supplies them.
 */
package uk.co.tellefen.listengine;

import com.google.android.gms.maps.model.LatLng;

public class MapLocation {
	LatLng position;
	Float zoom = 15f;
	int mapType = 0;
	
	public MapLocation(Double lat, Double lng) {
		position = new LatLng(lat, lng);
	}
	public MapLocation(Double lat, Double lng, Float defaultZoom, int defaultMapType) {
		position = new LatLng(lat, lng);
		zoom = defaultZoom;
		mapType = defaultMapType;
	}
	public LatLng getPosition() {
		return position;
	}
	public void setPosition(LatLng position) {
		this.position = position;
	}
	public float getZoom() {
		return zoom;
	}
	public int getMapType() {
		return mapType;
	}
}
