/*
 * Shows vehicles in a picker list, and a tap makes the tapped vehicle the only selected one. Each
 * row shows the name with a formatted plate, a size label with model and brand, and an image whose
 * selected state follows the vehicle's flag. A tap reports the vehicle to the ServiceListener,
 * then moves the selection flag and rebinds all rows.
 */
package com.priratra.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.Vehicle;
import com.priratra.utils.system.ToastUtils;

import java.util.ArrayList;

public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder> {
    private ArrayList<Vehicle> vehicles;
    private ServiceCallbacks.ServiceListener callback;

    public VehicleAdapter(ArrayList<Vehicle> vehicles, ServiceCallbacks.ServiceListener callback) {
        this.callback = callback;
        this.vehicles = vehicles;
    }

    // Splits the plate as first two chars, middle part, last four chars
    private String formatPlate(String plate) {
        // The plate needs at least six characters or substring throws. Example: "AB12CD3456" has
        // length 10 and gives "AB-12CD-3456".
        int n = plate.length();
        return plate.substring(0, 2) + "-" + plate.substring(2, n - 4) + "-" + plate.substring(n - 4, n);
    }

    @Override public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(VehicleViewHolder holder, int position) {
        bindVehicle(holder, position);
    }

    public void bindVehicle(VehicleViewHolder holder, int position) {
        Vehicle vehicle = vehicles.get(position);
        // Runs on every bind, including the rebinding of all rows after each tap.
        ToastUtils.logDebug(vehicle.getId() + "   vehicle id");
        // Type 0 is labeled MINI and every other type is labeled SUV.
        if (vehicle.getType() == 0) {
            holder.subTitleView.setText("MINI - " + vehicle.getModel() + " ( " + vehicle.getBrand() + " )");
        } else {
            holder.subTitleView.setText("SUV - " + vehicle.getModel() + " ( " + vehicle.getBrand() + " )");
        }
        holder.titleView.setText(vehicle.getName() + " ( " + formatPlate(vehicle.getPlate()) + " )");
        if (vehicle.isSelected()) {
            holder.imageView.setVisibility(View.VISIBLE);
        }

        // setSelected is applied in both branches so a recycled holder does not keep another
        // vehicle's state.
        if (vehicle.isSelected()) {
            holder.imageView.setSelected(true);
        } else {
            holder.imageView.setSelected(false);
        }
    }

    public VehicleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new VehicleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_picker_vehicle_recycler, parent, false));
    }

    class VehicleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView titleView, subTitleView;

        VehicleViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.id_image);
            titleView = (TextView) v.findViewById(R.id.id_text_title);
            subTitleView = (TextView) v.findViewById(R.id.id_text_sub_title);
            v.setOnClickListener(this);
        }

        /**
         * The callback gets the tapped vehicle before any flags change. All flags are then cleared
         * and this one set before notifyDataSetChanged() is called.
         */
        @Override public void onClick(View v) {
            Vehicle vehicle = vehicles.get(getAdapterPosition());
            callback.onService(vehicle);

            // Clearing every flag first leaves only the tapped vehicle selected.
            // notifyDataSetChanged then rebinds every row so each image reflects the new flags.
            for (Vehicle each : vehicles) {
                each.setSelected(false);
            }

            vehicle.setSelected(true);
            VehicleAdapter.this.notifyDataSetChanged();
        }
    }
}
