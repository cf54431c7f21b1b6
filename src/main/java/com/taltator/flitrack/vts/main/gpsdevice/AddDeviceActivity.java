/*
 * Collects a new GPS device's owner, vehicle, SIM, IMEI, device model, port allocation, time zone
 * and licence expiry, and sends them in one addGPSDevice call. The owner spinners form a chain: a
 * reseller loads its companies, a company loads its branches and a branch loads its users, each
 * step driven by an OnSelected listener and refilled by fill, which keeps an earlier choice when
 * the reload still has it. Every owner list starts with a "select" entry of id 0, and the company,
 * branch and user lists also offer a NEW_ENTRY item that opens fields for a new name. Picking a
 * device model loads its ports into portItems and the bottom sheet, and their allocations go with
 * the save. isFormValid must pass before saveDevice runs.
 */
package com.taltator.flitrack.vts.main.gpsdevice;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.adapters.AddDeviceSpinnerAdapter;
import com.taltator.flitrack.vts.adapters.PortAllocationAdapter;
import com.taltator.flitrack.vts.base.BaseObserver;
import com.taltator.flitrack.vts.extra.DateUtils2;
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem;
import com.taltator.flitrack.vts.models.BranchItem;
import com.taltator.flitrack.vts.models.CompanyItem;
import com.taltator.flitrack.vts.models.PortAllocationItem;
import com.taltator.flitrack.vts.models.TimeZoneBean;
import com.taltator.flitrack.vts.network.ApiListResponse;
import com.taltator.flitrack.vts.network.ApiResponse;
import com.taltator.flitrack.vts.widgets.BaseActivity;
import com.taltator.flitrack.vts.widgets.PasswordEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import butterknife.ButterKnife;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds a GPS device: the owner (reseller, company, branch, user; a new company, branch or user
 * can be entered instead), the vehicle, the SIM and IMEI, the device model with its port
 * allocation, the time zone and an optional licence expiry. A successful save ends with RESULT_OK.
 */
public class AddDeviceActivity extends BaseActivity {

    /** The id of the spinner entry that asks for a new company, branch or user. */
    private static final int NEW_ENTRY = -1;

    Toolbar tbPortAllocation;
    RecyclerView rvPortAllocation;
    ImageView imgSelectPort;
    TextView btnPort;
    Toolbar toolbar;
    PasswordEditText edCompany;
    PasswordEditText edBranch;
    PasswordEditText edLoginId;
    PasswordEditText edPassword;
    PasswordEditText edReTypePassword;
    AppCompatEditText edMobileNumber;
    PasswordEditText edVehicleNumber;
    PasswordEditText edVehicleName;
    AppCompatEditText edSimNumber;
    AppCompatEditText edImei;
    AppCompatAutoCompleteTextView actDeviceModel;
    AppCompatSpinner spReseller;
    AppCompatSpinner spCompany;
    AppCompatSpinner spBranch;
    AppCompatSpinner spUser;
    AppCompatSpinner spTheme;
    AppCompatSpinner spUserGroup;
    AppCompatSpinner spVehicleModel;
    AppCompatSpinner spProjectClassification;
    AppCompatSpinner spTimeZone;
    /**
     * These panels hold the new company, branch and user fields, and each is shown only while its
     * spinner's NEW_ENTRY item is picked.
     */
    ViewGroup panelCompanyName;
    ViewGroup panelBranchName;
    ViewGroup panelAddUser;
    ViewGroup panelReseller;
    ViewGroup panelCompany;
    NestedScrollView scrollView;
    /**
     * Checking this box shows the expiry panel. Only then is the date checked and sent.
     */
    AppCompatCheckBox chVehicleLicence;
    PasswordEditText edExpireDate;
    ViewGroup panelExpireDate;
    LinearLayout panelProject;

    /**
     * Collapsed means out of sight, because the peek height is 0. Expanded shows the port list.
     */
    private BottomSheetBehavior<View> bottomSheet;
    private PortAllocationAdapter portAdapter;
    /**
     * Rebuilt on every successful port specification reply and handed to portAdapter. While it is
     * empty, the port button refuses to open the sheet.
     */
    private final ArrayList<PortAllocationItem> portItems = new ArrayList<>();
    /**
     * Suggestions for the device model field, filled by loadDeviceModels.
     */
    private ArrayAdapter<AddDeviceSpinnerItem> deviceModelAdapter;
    /**
     * Set only when a suggestion is picked, never by typing. It stays null until then, and
     * isFormValid refuses while it is null; saveDevice sends its id.
     */
    private AddDeviceSpinnerItem deviceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        ButterKnife.bind(this);
        initToolbar();
        showBackButton();
        setToolbarTitle(getString(R.string.add_device));

        // With a peek height of 0 the sheet is hidden when collapsed, and it appears only when the
        // port button expands it.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.view_port_specification));
        bottomSheet.setPeekHeight(0);
        tbPortAllocation.setTitle(getString(R.string.port_specification));
        tbPortAllocation.setNavigationOnClickListener(v -> collapsePortSheet());
        portAdapter = new PortAllocationAdapter(this, true);
        rvPortAllocation.setAdapter(portAdapter);

        // Every spinner gets its own AddDeviceSpinnerAdapter, because fill and loadTimeZones cast
        // the adapter back to that type.
        for (AppCompatSpinner spinner : new AppCompatSpinner[]{spReseller, spCompany, spBranch, spUser, spTheme,
                spUserGroup, spVehicleModel, spProjectClassification, spTimeZone}) {
            spinner.setAdapter(new AddDeviceSpinnerAdapter(this));
        }
        deviceModelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        actDeviceModel.setAdapter(deviceModelAdapter);
        // Picking a suggestion records the model and loads its ports. Typed text alone loads
        // nothing.
        actDeviceModel.setOnItemClickListener((parent, view, position, id) -> {
            deviceModel = deviceModelAdapter.getItem(position);
            loadPortSpecification(String.valueOf(deviceModel.getId()));
        });
        // These listeners chain the owner lists. A "select" or "new" choice still triggers the
        // next load, only with no parent id.
        spReseller.setOnItemSelectedListener(new OnSelected(item -> loadCompanies(item)));
        spCompany.setOnItemSelectedListener(new OnSelected(item -> {
            panelCompanyName.setVisibility(item.getId() == NEW_ENTRY ? View.VISIBLE : View.GONE);
            loadBranches(item);
        }));
        spBranch.setOnItemSelectedListener(new OnSelected(item -> {
            panelBranchName.setVisibility(item.getId() == NEW_ENTRY ? View.VISIBLE : View.GONE);
            loadList(spUser, "user", item, true);
        }));
        spUser.setOnItemSelectedListener(new OnSelected(item ->
                panelAddUser.setVisibility(item.getId() == NEW_ENTRY ? View.VISIBLE : View.GONE)));

        // Only the reseller list and the lists that stand alone are requested here; companies,
        // branches and users follow from the selections. When offline, nothing is loaded and the
        // spinners stay empty.
        if (isInternetAvailable()) {
            loadList(spReseller, "reseller", null, false);
            loadList(spTheme, "theme", null, false);
            loadList(spUserGroup, "userGroup", null, false);
            loadList(spVehicleModel, "vehicleModel", null, false);
            loadList(spProjectClassification, "projectClassification", null, false);
            loadDeviceModels();
            loadTimeZones();
        } else {
            showNoInternet();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open port sheet, which also refreshes the allotted count. It leaves
        // the screen only when the sheet is already collapsed.
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED)
            collapsePortSheet();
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
        // Saving runs only after the form passes. On an invalid form the check has already shown
        // its message, and the event goes on to the superclass.
        if (item.getItemId() == R.id.menu_save && isFormValid()) {
            if (isInternetAvailable()) saveDevice();
            else showNoInternet();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the sheet's close image and the port allocation button. The sheet opens only once a
     * model's ports have loaded.
     */
    public void onMyButtonClick(View v) {
        if (v.getId() == R.id.img_select_port) {
            collapsePortSheet();
        } else if (v.getId() == R.id.btn_port_allocation) {
            if (portItems.size() > 0)
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            else
                showToast(getString(R.string.device_model_data_not_available));
        }
    }

    /**
     * Shows the loaded model suggestions at once, without waiting for typed text.
     */
    public boolean onTouchDeviceModel() {
        actDeviceModel.showDropDown();
        return false;
    }

    public void onChekedVehicleLicence(CompoundButton button, boolean isChecked) {
        panelExpireDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers dates from today onward and writes the pick as day-month-year with zero padding.
     * Calendar months are zero-based, so day 5 of month 2 is written 05-03- followed by the
     * four-digit year.
     */
    public void onClickExpireDate(View v) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) ->
                edExpireDate.setText(String.format(Locale.ENGLISH, "%02d-%02d-%04d", day, month + 1, year)),
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setMinDate(today.getTimeInMillis());
        picker.show();
    }

    /**
     * Closing the sheet is when the port button is updated with how many ports were allotted in
     * it.
     */
    private void collapsePortSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        btnPort.setText(String.valueOf(portAdapter.getAllocatedPortCount()));
    }

    /**
     * An empty spinner yields an item with id 0, the same id as the "select" entry, so callers
     * treat "nothing loaded" as "nothing chosen".
     */
    private static AddDeviceSpinnerItem selected(AppCompatSpinner spinner) {
        Object item = spinner.getSelectedItem();
        return item == null ? new AddDeviceSpinnerItem(0, "") : (AddDeviceSpinnerItem) item;
    }

    /** Checked as in EditGpsDevice: vehicle, IMEI and SIM, then the owner and the device model. */
    private boolean isFormValid() {
        if (!DateUtils2.validateField(edVehicleNumber, getString(R.string.enter_vehicle_number), toolbar)
                || !DateUtils2.validateField(edVehicleName, getString(R.string.enter_vehicle_name), toolbar)
                || !DateUtils2.validateField(edImei, getString(R.string.enter_imei_number), toolbar)
                || !DateUtils2.validateField(edSimNumber, getString(R.string.enter_valid_sim_number), toolbar)) {
            return false;
        }
        // The ids follow the spinner convention: 0 is refused as nothing chosen, NEW_ENTRY
        // requires the matching name field, and any other id names an existing record. Checks stop
        // at the first failure.
        int company = selected(spCompany).getId();
        int branch = selected(spBranch).getId();
        int user = selected(spUser).getId();
        if (company == 0) return refuse(R.string.select_company);
        if (company == NEW_ENTRY && !DateUtils2.validateField(edCompany, getString(R.string.enter_company_name), toolbar))
            return false;
        if (branch == 0) return refuse(R.string.select_branch);
        if (branch == NEW_ENTRY && !DateUtils2.validateField(edBranch, getString(R.string.enter_branch_name), toolbar))
            return false;
        if (user == 0) return refuse(R.string.select_user);
        // A new user needs a login id and a password, and the retyped password must match exactly,
        // without trimming.
        if (user == NEW_ENTRY) {
            if (!DateUtils2.validateField(edLoginId, getString(R.string.enter_login_id), toolbar)
                    || !DateUtils2.validateField(edPassword, getString(R.string.enter_password), toolbar))
                return false;
            if (!edPassword.getText().toString().equals(String.valueOf(edReTypePassword.getText())))
                return refuse(R.string.password_mismatch);
        }
        if (deviceModel == null) return refuse(R.string.select_device_model);
        // The time zone list has no "select" entry, so this refuses only while nothing is selected
        // in it.
        if (spTimeZone.getSelectedItem() == null) return refuse(R.string.select_time_zone);
        if (chVehicleLicence.isChecked() && !DateUtils2.validateField(edExpireDate, getString(R.string.select_expire_date), toolbar))
            return false;
        return true;
    }

    /**
     * Shows the message and returns false, so a failing check fits in one statement.
     */
    private boolean refuse(int message) {
        showToast(getString(message));
        return false;
    }

    /**
     * Null text becomes empty, and surrounding whitespace is trimmed before sending.
     */
    private static String text(TextView field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Sends every field, even those of unused options. The name fields for new company, branch or
     * user go as typed, and the expiry date is blank when the licence box is unchecked.
     */
    private void saveDevice() {
        showProgress(true);
        getApiService().addGpsDevice("addGPSDevice", getHelper().getUserId(), getHelper().getProjectId(),
                        selected(spReseller).getId(), selected(spCompany).getId(), text(edCompany),
                        selected(spBranch).getId(), text(edBranch), selected(spUser).getId(), text(edLoginId),
                        text(edPassword), text(edMobileNumber), selected(spTheme).getId(), selected(spUserGroup).getId(),
                        text(edVehicleNumber), text(edVehicleName), selected(spVehicleModel).getId(),
                        selected(spProjectClassification).getId(), text(edSimNumber), text(edImei), deviceModel.getId(),
                        portAdapter.getPortAllocationData(), selected(spTimeZone).getId(),
                        chVehicleLicence.isChecked() ? text(edExpireDate) : "")
                .enqueue(new Callback<ApiListResponse>() {
                    @Override
                    public void onResponse(Call<ApiListResponse> call, Response<ApiListResponse> response) {
                        showProgress(false);
                        ApiListResponse body = response.body();
                        // Only a result of exactly SUCCESS closes the screen with RESULT_OK.
                        // Otherwise the server's own message is preferred over the generic error.
                        if (body != null && "SUCCESS".equals(body.result)) {
                            showToast(getString(R.string.device_added_successfully));
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if (body != null && body.message != null && !body.message.isEmpty()) {
                            showMessage(body.message);
                        } else {
                            showToast(getString(R.string.oops_something_wrong_server));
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
     * Fills the spinner with a "select" entry, then the "new" entry if asked, then the list; the
     * entry chosen before stays chosen when the list still has it.
     */
    private void fill(AppCompatSpinner spinner, ArrayList<AddDeviceSpinnerItem> list, boolean withNewEntry, int newEntryName) {
        // The chosen id is read before clearing, so a reload can keep the user's choice.
        int chosen = selected(spinner).getId();
        AddDeviceSpinnerAdapter adapter = (AddDeviceSpinnerAdapter) spinner.getAdapter();
        adapter.clear();
        adapter.getItems().clear();
        ArrayList<AddDeviceSpinnerItem> items = new ArrayList<>();
        items.add(new AddDeviceSpinnerItem(0, getString(R.string.select)));
        if (withNewEntry) items.add(new AddDeviceSpinnerItem(NEW_ENTRY, getString(newEntryName)));
        if (list != null) items.addAll(list);
        adapter.addItems(items);
        int at = 0;
        // The last item with the chosen id wins, and with no match position 0, the "select" entry,
        // is used. Example: chosen id 12 and items select(0), new(-1), 7, 12 give position 3.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == chosen) at = i;
        }
        // A changed selection reaches the spinner's OnSelected listener, which reloads the next
        // list in the chain.
        spinner.setSelection(at);
    }

    /**
     * The shared path for list requests: fetched on an IO thread and delivered on the main thread.
     * The data is passed on only when the response reports success; otherwise an error message is
     * shown.
     */
    private <T> void load(Observable<ApiResponse<T>> request, Consumer<T> onData) {
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ApiResponse<T>>(this) {
                    @Override
                    public void onSuccess(ApiResponse<T> response) {
                        if (response != null && response.isSuccess()) onData.accept(response.getData());
                        else showErrorMessage();
                    }
                });
    }

    /** The id of a chosen parent entry to ask for its children with; none for "select" or "new". */
    private static String parentId(AddDeviceSpinnerItem parent) {
        // Only positive ids are real records, so both 0 and NEW_ENTRY give null.
        return parent != null && parent.getId() > 0 ? String.valueOf(parent.getId()) : null;
    }

    /** Whether the spinner still shows the parent a list was asked for (answers may come out of order). */
    private static boolean stillChosen(AppCompatSpinner spinner, AddDeviceSpinnerItem parent) {
        return parent == null || selected(spinner).getId() == parent.getId();
    }

    private void loadList(AppCompatSpinner spinner, String listName, AddDeviceSpinnerItem parent, boolean withNewEntry) {
        load(getApiService().getAddDeviceList("getAddDeviceList", getHelper().getUserId(), listName, parentId(parent)), list -> {
            // Every list is compared against the branch spinner. A user list is dropped if the
            // branch changed meanwhile, and lists requested without a parent always pass.
            if (!stillChosen(spBranch, parent)) return;
            // Only the user list asks for a "new" entry, so the new-user name is the only one that
            // shows.
            fill(spinner, list, withNewEntry, R.string.new_user);
            // The reseller and project classification panels are hidden when their lists come back
            // empty.
            if (spinner == spReseller) panelReseller.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            if (spinner == spProjectClassification) panelProject.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * The models go to the autocomplete field rather than a spinner, so no "select" entry is
     * added.
     */
    private void loadDeviceModels() {
        load(getApiService().getAddDeviceList("getAddDeviceList", getHelper().getUserId(), "deviceModel", null), list -> {
            deviceModelAdapter.clear();
            deviceModelAdapter.addAll(list);
        });
    }

    /**
     * Companies come from their own service and are mapped to spinner items. A reply for a
     * reseller that is no longer shown is dropped.
     */
    private void loadCompanies(AddDeviceSpinnerItem reseller) {
        load(getApiService().getCompanies("getCompany", getHelper().getUserId(), parentId(reseller)), list -> {
            if (!stillChosen(spReseller, reseller)) return;
            ArrayList<AddDeviceSpinnerItem> items = new ArrayList<>();
            for (CompanyItem company : list) items.add(new AddDeviceSpinnerItem(company.getCompanyId(), company.getCompanyName()));
            fill(spCompany, items, true, R.string.new_company);
        });
    }

    private void loadBranches(AddDeviceSpinnerItem company) {
        String companyId = parentId(company);
        // With no real company chosen, the branch request is still sent, with 0 as the company id.
        load(getApiService().getBranches("getBranch", getHelper().getUserId(), companyId == null ? "0" : companyId), list -> {
            if (!stillChosen(spCompany, company)) return;
            ArrayList<AddDeviceSpinnerItem> items = new ArrayList<>();
            for (BranchItem branch : list) items.add(new AddDeviceSpinnerItem(branch.getBranchId(), branch.getBranchName()));
            fill(spBranch, items, true, R.string.new_branch);
        });
    }

    /**
     * Zones are appended without clearing and with no "select" entry. Each item's id holds the
     * zone value that saveDevice sends.
     */
    private void loadTimeZones() {
        getApiService().getTimeZoneData("getTimeZoneData")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        ArrayList<AddDeviceSpinnerItem> items = new ArrayList<>();
                        for (TimeZoneBean zone : response.getData())
                            items.add(new AddDeviceSpinnerItem(zone.getTimezoneValue(), zone.getTimezoneName()));
                        ((AddDeviceSpinnerAdapter) spTimeZone.getAdapter()).addItems(items);
                    } else showServerError();
                }, e -> showServerError());
    }

    /** The device model's ports, each with the device ports it can be allotted to. */
    private void loadPortSpecification(String modelId) {
        showProgress(true);
        getApiService().getPortSpecification("getPortSpecification", modelId).enqueue(new Callback<ApiListResponse>() {
            @Override
            public void onResponse(Call<ApiListResponse> call, Response<ApiListResponse> response) {
                showProgress(false);
                ApiListResponse body = response.body();
                // Any reply other than SUCCESS keeps the ports of the previous model.
                if (body == null || !"SUCCESS".equals(body.result)) {
                    showToast(getString(R.string.oops_something_wrong_server));
                    return;
                }
                // A successful reply replaces the ports of any earlier model.
                portItems.clear();
                for (JsonObject port : body.data) {
                    ArrayList<AddDeviceSpinnerItem> choices = new ArrayList<>();
                    // Each port's choices start with a "select" entry of id 0, followed by the
                    // device ports from PORTALLOCATIONDATA.
                    choices.add(new AddDeviceSpinnerItem(0, getString(R.string.select)));
                    JsonArray allocations = port.get("PORTALLOCATIONDATA").getAsJsonArray();
                    for (int k = 0; k < allocations.size(); k++) {
                        JsonObject allocation = allocations.get(k).getAsJsonObject();
                        choices.add(new AddDeviceSpinnerItem(allocation.get("PORTALLOCATIONID").getAsInt(),
                                allocation.get("PORTNAME").getAsString()));
                    }
                    portItems.add(new PortAllocationItem(false, "", port.get("MODELPORTSPECIFICATIONID").getAsInt(),
                            port.get("PROPERTYNAME").getAsString(), port.get("PROPERTYCATEGORY").getAsString(), choices, ""));
                }
                portAdapter.setItems(portItems);
                // The button's count is refreshed from the new list.
                btnPort.setText(String.valueOf(portAdapter.getAllocatedPortCount()));
            }

            @Override
            public void onFailure(Call<ApiListResponse> call, Throwable t) {
                showProgress(false);
                showToast(getString(R.string.oops_something_wrong_server));
            }
        });
    }

    /**
     * The callback type used by load and OnSelected.
     */
    private interface Consumer<T> {
        void accept(T value);
    }

    /** Reports the spinner's chosen item. */
    private static class OnSelected implements AdapterView.OnItemSelectedListener {
        private final Consumer<AddDeviceSpinnerItem> onItem;

        OnSelected(Consumer<AddDeviceSpinnerItem> onItem) {
            this.onItem = onItem;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The item is cast straight to AddDeviceSpinnerItem, so this listener fits only
            // spinners filled with that type.
            onItem.accept((AddDeviceSpinnerItem) parent.getItemAtPosition(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
