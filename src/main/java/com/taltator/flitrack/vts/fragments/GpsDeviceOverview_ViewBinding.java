/*
 * Binds GpsDeviceOverview's six annotated view fields to the views with matching ids in a root
 * view, and clears them again on unbind. Each id is looked up with findRequiredViewAsType, which
 * throws an exception naming the field when the view is absent or of another type.
 */
package com.taltator.flitrack.vts.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.eagleeyetrackingsolutions.vts.R;

public class GpsDeviceOverview_ViewBinding implements Unbinder {
  private GpsDeviceOverview target;

  /**
   * Expects the inflated fragment layout, which GpsDeviceOverview.onCreateView passes through
   * ButterKnife.bind.
   */
  public GpsDeviceOverview_ViewBinding(GpsDeviceOverview target, View source) {
    this.target = target;

    target.rvGPSDevice = Utils.findRequiredViewAsType(source, R.id.rvGPSDevice, "field 'rvGPSDevice'", RecyclerView.class);
    target.edSearchVehicle = Utils.findRequiredViewAsType(source, R.id.edSearch, "field 'edSearchVehicle'", EditText.class);
    target.tvNoDataAvailableDevice = Utils.findRequiredViewAsType(source, R.id.tvNoDataAvailableDevice, "field 'tvNoDataAvailableDevice'", TextView.class);
    target.pbReport = Utils.findRequiredViewAsType(source, R.id.pb_report, "field 'pbReport'", ProgressBar.class);
    target.rvProjectFilter = Utils.findRequiredViewAsType(source, R.id.rvProjectFilter, "field 'rvProjectFilter'", RecyclerView.class);
    target.panelProjectFilter = Utils.findRequiredViewAsType(source, R.id.panelProjectFilter, "field 'panelProjectFilter'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    GpsDeviceOverview target = this.target;
    // A second unbind throws; the target is detached before its fields are nulled, so only one
    // call can clear them.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvGPSDevice = null;
    target.edSearchVehicle = null;
    target.tvNoDataAvailableDevice = null;
    target.pbReport = null;
    target.rvProjectFilter = null;
    target.panelProjectFilter = null;
  }
}
