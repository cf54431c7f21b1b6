/*
 * A vehicle entry that Gson fills from getAllVehicles, plus a local ticked state for picking.
 */
package com.taltator.flitrack.vts.models;

/** A vehicle to pick in a vehicle list. */
public class VehicleItem {
    /**
     * Spelled vehicelId in the field and in its accessors. The field name is the JSON key that
     * Gson reads.
     */
    private int vehicelId;
    private String vehicleName = "";
    private boolean isChecked;

    public int getVehicelId() {
        return vehicelId;
    }

    public void setVehicelId(int vehicelId) {
        this.vehicelId = vehicelId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
