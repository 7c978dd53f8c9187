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
		public void onSelect(int selectedIndex);
	}
	
	public interface RangeListener {
		public void onRange(int total, int count);
	}
	
	public interface CountListener {
		public void onCount(int count);
	}
	
	public interface IndexListener {
		public void onIndex(int selectedIndex);
	}
	
	public interface VehicleListener {
		public void onVehicle(VehicleInfo info);
	}
	
	public interface MessageListener {
		public void onMessage(String message);
	}
	
	public interface ServiceListener {
		public void onService(Vehicle service);
	}
	
	/**
	 * The type is passed alongside the list, so one listener can handle several kinds of list.
	 */
	public interface ServiceListListener {
		public void onServiceList(ArrayList<Vehicle> serviceList, int type);
	}
}
