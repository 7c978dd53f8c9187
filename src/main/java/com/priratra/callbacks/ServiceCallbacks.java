package com.priratra.callbacks;

import com.priratra.model.Bounds;
import com.priratra.model.Vehicle;
import com.priratra.model.VehicleInfo;

import java.util.ArrayList;

/**
 * Listener types, each with one callback, for results delivered back to callers.
 */
public interface ServiceCallbacks {
	
	public interface CompleteListener {
		public void onComplete();
	}
	
	public interface BoundsListener {
		public void onBounds(Bounds bounds);
	}
	
	/**
	 * onBrandsLoaded receives the brands, onListLoaded the models; either array is null when unreadable.
	 */
	public interface ListListener {
		public void onListLoaded(String[] items);
		public void onBrandsLoaded(String[] items);
	}
	
	public interface SelectionListener {
		public void onSelect(int rating);
	}
	
	public interface RangeListener {
		public void onRange(int mode, int result);
	}
	
	public interface CountListener {
		public void onCount(int result);
	}
	
	public interface IndexListener {
		public void onIndex(int result);
	}
	
	public interface VehicleListener {
		public void onCountry(VehicleInfo country);
	}
	
	public interface MessageListener {
		public void onMessage(String message);
	}
	
	public interface ServiceListener {
		public void onService(Vehicle vehicle);
	}
	
	/**
	 * status is 0 when the reply could not be read; the list is null then and when the request failed.
	 */
	public interface ServiceListListener {
		public void onServiceList(ArrayList<Vehicle> vehicles, int status);
	}
}
