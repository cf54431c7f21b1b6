/*
 * Connects an AddDeviceActivity to its inflated layout. The constructor looks up each required
 * view by id inside source, casts it to the expected widget type and stores it in a field of the
 * target. Five of those views also get listeners that forward to methods on the target: clicks on
 * the port image, the port button and the expiry date, a touch on the device model field, and a
 * check change on the licence box. The listener-bearing views are kept in fields of their own, so
 * unbind can detach them after clearing every target field. One binding object supports exactly
 * one unbind call.
 */
package com.taltator.flitrack.vts.main.gpsdevice;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.widgets.PasswordEditText;

/**
 * Holds only the target and the views that carry listeners; every other bound view lives solely in
 * the target's fields.
 */
public class AddDeviceActivity_ViewBinding implements Unbinder {
  /**
   * Doubles as the bound flag: unbind sets it to null, and a second unbind is rejected because of
   * it.
   */
  private AddDeviceActivity target;

  /**
   * Kept so that unbind can remove the click listener even after the target's imgSelectPort field
   * has been cleared.
   */
  private View viewImgSelectPort;

  private View viewBtnPort;

  private View viewActDeviceModel;

  private View viewChVehicleLicence;

  private View viewEdExpireDate;

  /**
   * The lint suppression covers the touch listener below, which handles touches without calling
   * performClick.
   */
  @SuppressLint("ClickableViewAccessibility")
  public AddDeviceActivity_ViewBinding(final AddDeviceActivity target, View source) {
    this.target = target;

    target.tbPortAllocation = Utils.findRequiredViewAsType(source, R.id.tb_port_allocation, "field 'tbPortAllocation'", Toolbar.class);
    target.rvPortAllocation = Utils.findRequiredViewAsType(source, R.id.rv_port_allocation, "field 'rvPortAllocation'", RecyclerView.class);
    View view;
    // The lookup and the cast are done in two steps because the uncast View is also needed to
    // attach the listener and is kept in viewImgSelectPort.
    view = Utils.findRequiredView(source, R.id.img_select_port, "field 'imgSelectPort' and method 'onMyButtonClick'");
    target.imgSelectPort = Utils.castView(view, R.id.img_select_port, "field 'imgSelectPort'", ImageView.class);
    viewImgSelectPort = view;
    // The debouncing listener drops a click that arrives right after another one, so a fast double
    // tap calls onMyButtonClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMyButtonClick(v);
      }
    });
    // The port button and the port image both call onMyButtonClick, so that method has to tell
    // them apart through the View it is given.
    view = Utils.findRequiredView(source, R.id.btn_port_allocation, "field 'btnPort' and method 'onMyButtonClick'");
    target.btnPort = Utils.castView(view, R.id.btn_port_allocation, "field 'btnPort'", TextView.class);
    viewBtnPort = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMyButtonClick(v);
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.edCompany = Utils.findRequiredViewAsType(source, R.id.ed_company, "field 'edCompany'", PasswordEditText.class);
    target.edBranch = Utils.findRequiredViewAsType(source, R.id.ed_branch, "field 'edBranch'", PasswordEditText.class);
    target.edLoginId = Utils.findRequiredViewAsType(source, R.id.ed_login_id, "field 'edLoginId'", PasswordEditText.class);
    target.edPassword = Utils.findRequiredViewAsType(source, R.id.ed_password, "field 'edPassword'", PasswordEditText.class);
    target.edReTypePassword = Utils.findRequiredViewAsType(source, R.id.ed_retype_password, "field 'edReTypePassword'", PasswordEditText.class);
    target.edMobileNumber = Utils.findRequiredViewAsType(source, R.id.ed_mobile_number, "field 'edMobileNumber'", AppCompatEditText.class);
    target.edVehicleNumber = Utils.findRequiredViewAsType(source, R.id.ed_vehicle_number, "field 'edVehicleNumber'", PasswordEditText.class);
    target.edVehicleName = Utils.findRequiredViewAsType(source, R.id.ed_vehicle_name, "field 'edVehicleName'", PasswordEditText.class);
    target.edSimNumber = Utils.findRequiredViewAsType(source, R.id.ed_sim_number, "field 'edSimNumber'", AppCompatEditText.class);
    target.edImei = Utils.findRequiredViewAsType(source, R.id.ed_imei_number, "field 'edImei'", AppCompatEditText.class);
    // The device model field gets a touch listener rather than a click listener, so it reacts on
    // every touch event: down, move and up.
    view = Utils.findRequiredView(source, R.id.act_device_model, "field 'actDeviceModel' and method 'onTouchDeviceModel'");
    target.actDeviceModel = Utils.castView(view, R.id.act_device_model, "field 'actDeviceModel'", AppCompatAutoCompleteTextView.class);
    viewActDeviceModel = view;
    // Whatever onTouchDeviceModel returns is passed back to the view. Returning true consumes the
    // event, so the field's own handling, such as placing the cursor or typing, does not run;
    // returning false lets that handling go ahead.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Neither the view nor the MotionEvent is passed on, so the target cannot tell which touch
        // action occurred.
        return target.onTouchDeviceModel();
      }
    });
    target.spReseller = Utils.findRequiredViewAsType(source, R.id.sp_reseller, "field 'spReseller'", AppCompatSpinner.class);
    target.spCompany = Utils.findRequiredViewAsType(source, R.id.sp_company, "field 'spCompany'", AppCompatSpinner.class);
    target.spBranch = Utils.findRequiredViewAsType(source, R.id.sp_branch, "field 'spBranch'", AppCompatSpinner.class);
    target.spUser = Utils.findRequiredViewAsType(source, R.id.sp_user, "field 'spUser'", AppCompatSpinner.class);
    target.spTheme = Utils.findRequiredViewAsType(source, R.id.sp_theme, "field 'spTheme'", AppCompatSpinner.class);
    target.spUserGroup = Utils.findRequiredViewAsType(source, R.id.sp_user_group, "field 'spUserGroup'", AppCompatSpinner.class);
    target.spVehicleModel = Utils.findRequiredViewAsType(source, R.id.sp_vehicle_model, "field 'spVehicleModel'", AppCompatSpinner.class);
    target.spProjectClassification = Utils.findRequiredViewAsType(source, R.id.sp_project_clasification, "field 'spProjectClassification'", AppCompatSpinner.class);
    target.spTimeZone = Utils.findRequiredViewAsType(source, R.id.sp_time_zone, "field 'spTimeZone'", AppCompatSpinner.class);
    target.panelCompanyName = Utils.findRequiredViewAsType(source, R.id.panel_company_name, "field 'panelCompanyName'", ViewGroup.class);
    target.panelBranchName = Utils.findRequiredViewAsType(source, R.id.panel_branch_name, "field 'panelBranchName'", ViewGroup.class);
    target.panelAddUser = Utils.findRequiredViewAsType(source, R.id.panel_add_user, "field 'panelAddUser'", ViewGroup.class);
    target.panelReseller = Utils.findRequiredViewAsType(source, R.id.panel_reseller, "field 'panelReseller'", ViewGroup.class);
    target.panelCompany = Utils.findRequiredViewAsType(source, R.id.panel_company, "field 'panelCompany'", ViewGroup.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", NestedScrollView.class);
    view = Utils.findRequiredView(source, R.id.ch_vehicle_licence, "field 'chVehicleLicence' and method 'onChekedVehicleLicence'");
    target.chVehicleLicence = Utils.castView(view, R.id.ch_vehicle_licence, "field 'chVehicleLicence'", AppCompatCheckBox.class);
    viewChVehicleLicence = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onChekedVehicleLicence(button, isChecked);
      }
    });
    // Tapping the expiry date field calls onClickExpireDate through the same debouncing listener
    // used for the port views.
    view = Utils.findRequiredView(source, R.id.ed_expire_date, "field 'edExpireDate' and method 'onClickExpireDate'");
    target.edExpireDate = Utils.castView(view, R.id.ed_expire_date, "field 'edExpireDate'", PasswordEditText.class);
    viewEdExpireDate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickExpireDate(v);
      }
    });
    target.panelExpireDate = Utils.findRequiredViewAsType(source, R.id.panel_expire_date, "field 'panelExpireDate'", ViewGroup.class);
    target.panelProject = Utils.findRequiredViewAsType(source, R.id.panel_project, "field 'panelProject'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AddDeviceActivity target = this.target;
    // A second call finds target already null and throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the field first marks the binding as spent before any other work is done.
    this.target = null;

    // Nulling each field lets the target drop its references to the views, so they can be
    // collected while the target object lives on.
    target.tbPortAllocation = null;
    target.rvPortAllocation = null;
    target.imgSelectPort = null;
    target.btnPort = null;
    target.toolbar = null;
    target.edCompany = null;
    target.edBranch = null;
    target.edLoginId = null;
    target.edPassword = null;
    target.edReTypePassword = null;
    target.edMobileNumber = null;
    target.edVehicleNumber = null;
    target.edVehicleName = null;
    target.edSimNumber = null;
    target.edImei = null;
    target.actDeviceModel = null;
    target.spReseller = null;
    target.spCompany = null;
    target.spBranch = null;
    target.spUser = null;
    target.spTheme = null;
    target.spUserGroup = null;
    target.spVehicleModel = null;
    target.spProjectClassification = null;
    target.spTimeZone = null;
    target.panelCompanyName = null;
    target.panelBranchName = null;
    target.panelAddUser = null;
    target.panelReseller = null;
    target.panelCompany = null;
    target.scrollView = null;
    target.chVehicleLicence = null;
    target.edExpireDate = null;
    target.panelExpireDate = null;
    target.panelProject = null;

    // Removing the listeners stops these views from calling back into the target once its fields
    // are null.
    viewImgSelectPort.setOnClickListener(null);
    viewImgSelectPort = null;
    viewBtnPort.setOnClickListener(null);
    viewBtnPort = null;
    viewActDeviceModel.setOnTouchListener(null);
    viewActDeviceModel = null;
    ((CompoundButton) viewChVehicleLicence).setOnCheckedChangeListener(null);
    viewChVehicleLicence = null;
    viewEdExpireDate.setOnClickListener(null);
    viewEdExpireDate = null;
  }
}
