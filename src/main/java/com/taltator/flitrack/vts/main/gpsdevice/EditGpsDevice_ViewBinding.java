/*
 * Connects EditGpsDevice's annotated fields to views found by id in a source view, and routes
 * clicks on the port button and the select icon to target.onClick. The constructor must run before
 * the activity touches any bound field. unbind reverses it once: it nulls every field, removes
 * both click listeners and throws if called again.
 */
package com.taltator.flitrack.vts.main.gpsdevice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.widgets.PasswordEditText;

public class EditGpsDevice_ViewBinding implements Unbinder {
  /**
   * Held until unbind, which uses a null target to detect a second call.
   */
  private EditGpsDevice target;

  /**
   * The two clickable views are kept so unbind can remove their listeners after the target's
   * fields are cleared.
   */
  private View imgSelectPortView;

  private View btnPortView;

  public EditGpsDevice_ViewBinding(final EditGpsDevice target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent from the layout or the view has another
    // type, so every binding here is mandatory.
    target.tbPortAllocation = Utils.findRequiredViewAsType(source, R.id.tb_port_allocation, "field 'tbPortAllocation'", Toolbar.class);
    target.rvPortAllocation = Utils.findRequiredViewAsType(source, R.id.rv_port_allocation, "field 'rvPortAllocation'", RecyclerView.class);
    // The view is looked up once and used both for the field and for the click listener.
    view = Utils.findRequiredView(source, R.id.img_select_port, "field 'imgSelectPort' and method 'onClick'");
    target.imgSelectPort = Utils.castView(view, R.id.img_select_port, "field 'imgSelectPort'", ImageView.class);
    imgSelectPortView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap reaches onClick
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.btn_port_allocation, "field 'btnPort' and method 'onClick'");
    target.btnPort = Utils.castView(view, R.id.btn_port_allocation, "field 'btnPort'", TextView.class);
    btnPortView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.edDeviceName = Utils.findRequiredViewAsType(source, R.id.ed_device_name, "field 'edDeviceName'", PasswordEditText.class);
    target.edImei = Utils.findRequiredViewAsType(source, R.id.ed_imei_number, "field 'edImei'", AppCompatEditText.class);
    target.edSimNumber = Utils.findRequiredViewAsType(source, R.id.ed_sim_number, "field 'edSimNumber'", AppCompatEditText.class);
    target.edVehicleNumber = Utils.findRequiredViewAsType(source, R.id.ed_vehicle_number, "field 'edVehicleNumber'", PasswordEditText.class);
    target.edVehicleName = Utils.findRequiredViewAsType(source, R.id.ed_vehicle_name, "field 'edVehicleName'", PasswordEditText.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.tv_location, "field 'tvLocation'", TextView.class);
    target.tvDeviceModel = Utils.findRequiredViewAsType(source, R.id.tv_device_model, "field 'tvDeviceModel'", TextView.class);
    target.tvCreatedDate = Utils.findRequiredViewAsType(source, R.id.tv_created_date, "field 'tvCreatedDate'", TextView.class);
    target.panelExpireDate = Utils.findRequiredViewAsType(source, R.id.panel_expire_date, "field 'panelExpireDate'", ViewGroup.class);
    target.tvExpireDate = Utils.findRequiredViewAsType(source, R.id.tv_expire_date, "field 'tvExpireDate'", TextView.class);
    target.spTimeZone = Utils.findRequiredViewAsType(source, R.id.sp_time_zone, "field 'spTimeZone'", AppCompatSpinner.class);
  }

  @Override
  public void unbind() {
    EditGpsDevice target = this.target;
    // A null target means unbind already ran.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.tbPortAllocation = null;
    target.rvPortAllocation = null;
    target.imgSelectPort = null;
    target.toolbar = null;
    target.btnPort = null;
    target.edDeviceName = null;
    target.edImei = null;
    target.edSimNumber = null;
    target.edVehicleNumber = null;
    target.edVehicleName = null;
    target.tvLocation = null;
    target.tvDeviceModel = null;
    target.tvCreatedDate = null;
    target.panelExpireDate = null;
    target.tvExpireDate = null;
    target.spTimeZone = null;

    // Removing the listeners stops the views from calling back into the activity after unbinding.
    imgSelectPortView.setOnClickListener(null);
    imgSelectPortView = null;
    btnPortView.setOnClickListener(null);
    btnPortView = null;
  }
}
