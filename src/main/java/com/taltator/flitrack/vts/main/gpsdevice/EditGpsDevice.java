/*
 * Lets the user edit a GPS device passed in the starting intent, send the changes to the server
 * and return the updated device to the caller. onCreate fills the form, parses the device's saved
 * port specification into portSpecMap, then requests the model's port options and the time-zone
 * list. When the model's ports arrive they are merged with portSpecMap to mark which ports are
 * already allocated. A bottom sheet holds the port list, and its state callback hides the main
 * toolbar and refreshes the allocated-port count shown on btnPort. Saving checks four fields,
 * posts them with the chosen time zone and port data, and on success finishes with RESULT_OK and
 * the modified device under "data".
 */
package com.taltator.flitrack.vts.main.gpsdevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltator.flitrack.vts.network.ApiListResponse;
import com.taltator.flitrack.vts.network.ApiResponse;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.adapters.PortAllocationAdapter;
import com.taltator.flitrack.vts.adapters.AddDeviceSpinnerAdapter;
import com.taltator.flitrack.vts.extra.DateUtils2;
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem;
import com.taltator.flitrack.vts.models.GpsDeviceItem;
import com.taltator.flitrack.vts.models.PortAllocationItem;
import com.taltator.flitrack.vts.models.TimeZoneBean;
import com.taltator.flitrack.vts.widgets.BaseActivity;
import com.taltator.flitrack.vts.widgets.LockableBottomSheetBehavior;
import com.taltator.flitrack.vts.widgets.PasswordEditText;

import java.util.ArrayList;
import java.util.Hashtable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits one device; gpsDevice must be present in the starting intent under "GpsDeviceItem", since
 * every later step dereferences it.
 */
public class EditGpsDevice extends BaseActivity {

    @BindView(R.id.tb_port_allocation)
    Toolbar tbPortAllocation;
    @BindView(R.id.rv_port_allocation)
    RecyclerView rvPortAllocation;
    @BindView(R.id.img_select_port)
    ImageView imgSelectPort;
    /**
     * Behavior of the port sheet; its peek height is 0, so STATE_COLLAPSED means fully hidden, and
     * the rest of the class treats collapsed as closed.
     */
    private BottomSheetBehavior bottomSheet;


    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.btn_port_allocation)
    TextView btnPort;

    @BindView(R.id.ed_device_name)
    PasswordEditText edDeviceName;
    @BindView(R.id.ed_imei_number)
    AppCompatEditText edImei;
    @BindView(R.id.ed_sim_number)
    AppCompatEditText edSimNumber;
    @BindView(R.id.ed_vehicle_number)
    PasswordEditText edVehicleNumber;
    @BindView(R.id.ed_vehicle_name)
    PasswordEditText edVehicleName;
    @BindView(R.id.tv_location)
    TextView tvLocation;
    @BindView(R.id.tv_device_model)
    TextView tvDeviceModel;

    @BindView(R.id.tv_created_date)
    TextView tvCreatedDate;

    @BindView(R.id.panel_expire_date)
    ViewGroup panelExpireDate;

    @BindView(R.id.tv_expire_date)
    TextView tvExpireDate;

    @BindView(R.id.sp_time_zone)
    AppCompatSpinner spTimeZone;


    private GpsDeviceItem gpsDevice;
    /**
     * One row per port property of the device model, rebuilt by loadPortSpecification; while it is
     * empty the port sheet refuses to open.
     */
    private ArrayList<PortAllocationItem> portItems;
    private PortAllocationAdapter portAdapter;
    /**
     * Maps a PROPERTYNAME from the device's saved port specification to {PORTALLOCATION,
     * DEVICEPORTSPECIFICATIONID}; filled in onCreate and read when the model's ports arrive to
     * pre-select allocations.
     */
    private Hashtable<String, String[]> portSpecMap;
    /**
     * Language code taken from the last server error response; starts as "en" and keeps the last
     * non-null value across save attempts.
     */
    private String language = "en";

    /**
     * Time-zone choices; empty until loadTimeZones succeeds, and updateDevice falls back to the
     * saved zone while it is empty.
     */
    private AddDeviceSpinnerAdapter timeZoneAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gps_device);
        ButterKnife.bind(this);
        initToolbar();
        showBackButton();
        setToolbarTitle(getString(R.string.edit_device));
        gpsDevice = (GpsDeviceItem) getIntent().getSerializableExtra("GpsDeviceItem");

        //bottom sheet for port specification
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.view_port_specification));
        // A peek height of 0 makes the collapsed sheet invisible rather than partly shown.
        bottomSheet.setPeekHeight(0);
        bottomSheet.addBottomSheetCallback(new PortSheetCallback());
        tbPortAllocation.setTitle(getString(R.string.port_specification));
        // The sheet's own toolbar closes it; collapsing fires PortSheetCallback, which restores
        // the main toolbar and recounts ports.
        tbPortAllocation.setNavigationOnClickListener((View v) -> {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });


        timeZoneAdapter = new AddDeviceSpinnerAdapter(this);
        spTimeZone.setAdapter(timeZoneAdapter);

        //port allocation
        portAdapter = new PortAllocationAdapter(this, true);
        portItems = new ArrayList<>();
        portSpecMap = new Hashtable<>();
        rvPortAllocation.setAdapter(portAdapter);


        populateFields();

        // The saved specification is a JSON array of objects; a missing key or malformed text
        // stops the parse, leaving portSpecMap with the entries read so far and the count label
        // unchanged.
        try {
            JSONArray json = new JSONArray(gpsDevice.getPortSpecification());
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                String key = jsonObject.getString("PROPERTYNAME");
                String portAllocation = jsonObject.getString("PORTALLOCATION");
                String portDeviceSpecId = jsonObject.getString("DEVICEPORTSPECIFICATIONID");
                // A repeated PROPERTYNAME overwrites the earlier entry, so only the last one is
                // kept.
                portSpecMap.put(key, new String[]{portAllocation, portDeviceSpecId});
            }
            // Until the sheet is first closed, the label shows the number of saved entries, e.g. 3
            // for a three-element array.
            setPortCount(json.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // portSpecMap must be filled before this point, because the port response handler reads it
        // to mark allocated ports.
        if ((isInternetAvailable())) {
            loadPortSpecification(gpsDevice.getDeviceModelId());
            loadTimeZones();
        } else {
            showNoInternet();
        }
    }

    private void populateFields() {
        edDeviceName.setText(gpsDevice.getGpsDeviceName());
        edImei.setText(gpsDevice.getImeiNumber());
        edSimNumber.setText(gpsDevice.getSimNumber());
        edVehicleNumber.setText(gpsDevice.getVehicleNo());
        edVehicleName.setText(gpsDevice.getVehicleName());
        tvLocation.setText(gpsDevice.getLocation());
        tvDeviceModel.setText(gpsDevice.getDeviceModel());
        tvCreatedDate.setText(gpsDevice.getCreatedDate());

        // An empty expire date hides the whole panel instead of showing a blank value.
        if (gpsDevice.getExpireDate().equals(""))
            panelExpireDate.setVisibility(View.GONE);
        else {
            panelExpireDate.setVisibility(View.VISIBLE);
            tvExpireDate.setText(gpsDevice.getExpireDate());
        }
    }
    private void setPortCount(int count) {
        btnPort.setText(String.valueOf(count));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open or moving port sheet; only a collapsed sheet lets the activity
        // handle back normally.
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED)
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {

            // Checks stop at the first field validateField rejects, in the order vehicle number,
            // vehicle name, IMEI, SIM; the device name is not checked.
            if (!DateUtils2.validateField(edVehicleNumber, getString(R.string.enter_vehicle_number), tbPortAllocation)) {
                return super.onOptionsItemSelected(item);
            }
            if (!DateUtils2.validateField(edVehicleName, getString(R.string.enter_vehicle_name), tbPortAllocation)) {
                return super.onOptionsItemSelected(item);
            }
            if (!DateUtils2.validateField(edImei, getString(R.string.enter_imei_number), tbPortAllocation)) {
                return super.onOptionsItemSelected(item);
            }
            if (!DateUtils2.validateField(edSimNumber, getString(R.string.enter_valid_sim_number), tbPortAllocation)) {
                return super.onOptionsItemSelected(item);
            }

            // Values are trimmed, so surrounding spaces reach neither the server nor the returned
            // device.
            String vehicleNumber = edVehicleNumber.getText().toString().trim();
            String vehicleName = edVehicleName.getText().toString().trim();
            String deviceName = edDeviceName.getText().toString().trim();
            String simNumber = edSimNumber.getText().toString().trim();
            String imeiNumber = edImei.getText().toString().trim();

            if ((isInternetAvailable())) {
                updateDevice(vehicleNumber, vehicleName, simNumber,
                        imeiNumber, deviceName);
            } else {
                showNoInternet();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The main toolbar is hidden while the sheet is expanded, leaving the sheet's own toolbar as
     * the only one shown.
     */
    private void hideToolbar(boolean hide) {
        toolbar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Selects the first adapter item whose numeric id equals id parsed as an integer; with no
     * match the selection stays as it was, and a non-numeric id makes Integer.valueOf throw.
     */
    private void selectSpinnerItem(Spinner spinner, String id) {
        AddDeviceSpinnerAdapter adapter = (AddDeviceSpinnerAdapter) spinner.getAdapter();
        ArrayList<AddDeviceSpinnerItem> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == Integer.valueOf(id)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public void loadTimeZones() {
        if ((isInternetAvailable())) {
            // The request runs on the io scheduler and its result is handled on the main thread,
            // where the adapter and spinner can be changed.
            getApiService()
                    .getTimeZoneData("getTimeZoneData")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<ApiResponse<ArrayList<TimeZoneBean>>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(ApiResponse<ArrayList<TimeZoneBean>> response) {
                            if (response.isSuccess()) {
                                ArrayList<AddDeviceSpinnerItem> items = new ArrayList<>();
                                // Only a non-empty list fills the adapter; selecting the saved
                                // zone must follow addItems because selectSpinnerItem searches the
                                // adapter's items.
                                if (response.getData().size() > 0) {
                                    for (TimeZoneBean tbZone : response.getData()) {
                                        // Each item's id is the zone value and its label the zone
                                        // name; updateDevice later sends that id as the time zone.
                                        items.add(new AddDeviceSpinnerItem(tbZone.getTimezoneValue(), tbZone.getTimezoneName()));
                                    }
                                    timeZoneAdapter.addItems(items);
                                    selectSpinnerItem(spTimeZone, gpsDevice.getTimeZone());
                                }
                            } else showServerError();
                        }

                        @Override
                        public void onError(Throwable e) {
                            showServerError();
                        }
                    });
        } else {
            showMessage(getString(R.string.no_internet));
        }
    }

    /**
     * Sends the edited fields together with the unchanged ids from gpsDevice. The spinner has items
     * only after loadTimeZones succeeded; without them the device's saved time zone is sent.
     */
    private void updateDevice(String vehicleNo, String vehicleName, String simNumber,
                              String imeiNumber, String deviceName) {
        // getSelectedItemPosition returns -1 while the spinner has no items, which picks the saved
        // zone in the next line.
        int time_zone_pos = spTimeZone.getSelectedItemPosition();
        String time_zone_id = time_zone_pos < 0 ? gpsDevice.getTimeZone() : String.valueOf(timeZoneAdapter.getItem(time_zone_pos).getId());
        showProgress(true);
        // The request combines the edited fields, ids carried over from gpsDevice and the session,
        // the port rows' allocation data and the time zone; the trailing literal strings are sent
        // as they stand.
        getApiService()
                .editGpsDevice("editGPSDevice", vehicleNo, vehicleName, getSessionHelper().getUserId(),
                        getSessionHelper().getProjectId(), gpsDevice.getGpsDeviceId(),
                        gpsDevice.getCompanyId(), gpsDevice.getLocationId(), deviceName, simNumber, imeiNumber,
                        gpsDevice.getDeviceModelId(), gpsDevice.getVehicleId(), getSessionHelper().getAdminId(),
                        portAdapter.getPortAllocationData(), time_zone_id,
                        "Update", "1131", "Detail", gpsDevice.getGpsDeviceId(), getSessionHelper().getIpAddress()
                )
                .enqueue(new Callback<ApiListResponse>() {
                    @Override
                    public void onResponse(Call<ApiListResponse> call, Response<ApiListResponse> response) {
                        try {
                            // The progress indicator is cleared before any check, so every branch
                            // of the response leaves it hidden.
                            showProgress(false);
                            ApiListResponse apiListResponse = response.body();
                            if (apiListResponse != null) {
                                if (apiListResponse.result.equals("SUCCESS")) {
                                    // The local copy changes only after the server reports
                                    // SUCCESS, so a rejected save leaves gpsDevice as it was
                                    // loaded.
                                    gpsDevice.setVehicleNo(vehicleNo);
                                    gpsDevice.setVehicleName(vehicleName);

                                    gpsDevice.setGpsDeviceName(deviceName);
                                    gpsDevice.setSimNumber(simNumber);
                                    gpsDevice.setImeiNumber(imeiNumber);

                                    gpsDevice.setTimeZone(time_zone_id);
                                    // The stored port specification is read from the adapter's
                                    // current rows, the same rows whose allocation data was sent.
                                    gpsDevice.setPortSpecification(portAdapter.getPortSpecification());
                                    showToast(getString(R.string.device_data_updated_successfully));
                                    Intent data = new Intent();
                                    data.putExtra("data", gpsDevice);
                                    // The caller receives the modified device under "data" with
                                    // RESULT_OK.
                                    setResult(Activity.RESULT_OK, data);
                                    finish();
                                } else {
                                    // The server message is shown when the language is "en", or
                                    // when it is a supported language, in which case a non-null
                                    // localized message replaces it; for any other language
                                    // nothing is shown.
                                    if (apiListResponse.message != null) {
                                        String msg = apiListResponse.message;
                                        if (apiListResponse.language != null) {
                                            // A null language keeps the previous value, so a later
                                            // error can reuse the language of an earlier response.
                                            language = apiListResponse.language;
                                        }
                                        if (!language.equals("en")) {
                                            if ((DateUtils2.isSupportedLanguage(language))) {
                                                if (apiListResponse.localizedMessage != null)
                                                    msg = apiListResponse.localizedMessage;
                                                showMessage(msg);
                                            }
                                        } else {
                                            showMessage(msg);
                                        }

                                    } else {
                                        showToast(getString(R.string.oops_something_wrong_server));
                                    }
                                }
                            } else {
                                showToast(getString(R.string.oops_something_wrong_server));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiListResponse> call, Throwable t) {
                        showProgress(false);
                        showToast(getString(R.string.oops_something_wrong_server));
                    }
                });
    }


    /**
     * Both views reach this method through the click listeners set up in
     * EditGpsDevice_ViewBinding.
     */
    @OnClick({R.id.btn_port_allocation, R.id.img_select_port})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_select_port:
                // The select icon closes the sheet and recounts allocated ports; the collapse also
                // triggers PortSheetCallback, which sets the same count.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                setPortCount(portAdapter.getAllocatedPortCount());
                break;
            case R.id.btn_port_allocation:
                // The sheet opens only after loadPortSpecification has filled portItems with at
                // least one row.
                if (portItems.size() > 0)
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                else
                    showToast(getString(R.string.device_model_data_not_available));
                break;
        }
    }


    /**
     * Requests the ports of the device model and rebuilds portItems from them, marking rows whose
     * PROPERTYNAME is in portSpecMap as allocated with the saved allocation name and device spec
     * id.
     */
    private void loadPortSpecification(String sModelId) {

        showProgress(true);
        getApiService()
                .getPortSpecification("getPortSpecification", sModelId)
                .enqueue(new Callback<ApiListResponse>() {
                    @Override
                    public void onResponse(Call<ApiListResponse> call, Response<ApiListResponse> response) {
                        showProgress(false);
                        try {
                            ApiListResponse apiListResponse = response.body();
                            if (apiListResponse != null) {
                                if (apiListResponse.result.equals("SUCCESS")) {
                                    // An empty data list leaves any existing rows unchanged.
                                    if (apiListResponse.data.size() > 0) {
                                        // Old rows are cleared from both the list and the adapter
                                        // before rebuilding, so a repeated load does not duplicate
                                        // them.
                                        if (portItems.size() > 0) {
                                            portItems.clear();
                                            portAdapter.clearItems();
                                        }
                                        for (int i = 0; i < apiListResponse.data.size(); i++) {

                                            JsonObject jsonObject = apiListResponse.data.get(i);

                                            int modelSpecId = jsonObject.get("MODELPORTSPECIFICATIONID").getAsInt();
                                            String model_spec_name = jsonObject.get("PROPERTYNAME").getAsString();
                                            String spec_category = jsonObject.get("PROPERTYCATEGORY").getAsString();


                                            boolean isPortAlloted = false;
                                            String selectedValName = "";
                                            String portDeviceSpecId = "";

                                            // A matching saved property supplies the selected
                                            // value name and its device spec id; otherwise both
                                            // stay empty and the row starts unallocated.
                                            if (portSpecMap.containsKey(model_spec_name)) {
                                                selectedValName = portSpecMap.get(model_spec_name)[0];
                                                portDeviceSpecId = portSpecMap.get(model_spec_name)[1];
                                                Log.e("YESSSSSSSSS", selectedValName);
                                                Log.e("YESS>devicePorSpId : ", portDeviceSpecId);
                                                isPortAlloted = true;

                                            }

                                            ArrayList<AddDeviceSpinnerItem> spinnerItems = new ArrayList<>();
                                            // Index 0 is always a placeholder with id 0, so real
                                            // ports start at index 1; e.g. a property with two
                                            // allocations yields three entries.
                                            spinnerItems.add(new AddDeviceSpinnerItem(0, getResources().getString(R.string.select)));
                                            JsonArray jsonArray = jsonObject.get("PORTALLOCATIONDATA").getAsJsonArray();

                                            for (int k = 0; k < jsonArray.size(); k++) {
                                                JsonObject allocation = jsonArray.get(k).getAsJsonObject();
                                                int port_id = allocation.get("PORTALLOCATIONID").getAsInt();
                                                String port_name = allocation.get("PORTNAME").getAsString();
                                                spinnerItems.add(new AddDeviceSpinnerItem(port_id, port_name));
                                            }

                                            portItems.add(new PortAllocationItem(isPortAlloted, portDeviceSpecId, modelSpecId, model_spec_name, spec_category, spinnerItems, selectedValName));
                                        }

                                        // The adapter receives the rows only after all of them are
                                        // built.
                                        portAdapter.setItems(portItems);
                                    }
                                } else {
                                    showToast(getString(R.string.oops_something_wrong_server));
                                }
                            } else {
                                showToast(getString(R.string.oops_something_wrong_server));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiListResponse> call, Throwable t) {
                        showProgress(false);
                        showToast(getString(R.string.oops_something_wrong_server));
                    }
                });
    }

    /**
     * Keeps the main toolbar, the port count and the sheet lock in step with the sheet's state.
     */
    private class PortSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onSlide(View view, float slideOffset) {

        }

        @Override
        public void onStateChanged(View view, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_COLLAPSED:
                    hideToolbar(false);
                    // Closing the sheet is where the label switches from the saved count to the
                    // adapter's allocated count.
                    setPortCount(portAdapter.getAllocatedPortCount());
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    hideToolbar(true);
                    // When the behavior is a LockableBottomSheetBehavior it is locked once
                    // expanded, leaving the sheet's toolbar, the select icon and back as ways to
                    // close it.
                    if (bottomSheet instanceof LockableBottomSheetBehavior) {
                        ((LockableBottomSheetBehavior) bottomSheet).setLocked(true);
                    }
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    // A drag is turned back into the expanded state, so swiping does not close the
                    // sheet.
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    break;
            }
        }
    }
}
