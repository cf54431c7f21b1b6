/*
 * Shows the user's GPS devices in a searchable list, with an optional panel for choosing a
 * project. onCreateView sets up both lists and then fetches projects. When that request completes,
 * loadDevices asks for the devices: the first request carries extra module arguments and later
 * ones send nulls. The project id is kept both in the projectId field and in the preference
 * helper. The flags projectSelected and reloadOnResume decide whether onResume reloads after the
 * add or edit screens return through onActivityResult.
 */
package com.taltator.flitrack.vts.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.adapters.GpsDeviceAdapter;
import com.taltator.flitrack.vts.adapters.ProjectFilterAdapter;
import com.taltator.flitrack.vts.main.gpsdevice.AddDeviceActivity;
import com.taltator.flitrack.vts.main.gpsdevice.EditGpsDevice;
import com.taltator.flitrack.vts.models.GpsDeviceItem;
import com.taltator.flitrack.vts.models.ProjectFilterItem;
import com.taltator.flitrack.vts.widgets.BaseFragment;

import com.taltator.flitrack.vts.network.ApiListResponse;
import com.taltator.flitrack.vts.network.ApiResponse;
import com.taltator.flitrack.vts.network.ResponseCache;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

/**
 * Acts as the click listener for both adapters and as the search box's text watcher, so all three
 * kinds of callback arrive on this one object.
 */
public class GpsDeviceOverview extends BaseFragment implements GpsDeviceAdapter.OnItemClickListener, TextWatcher, ProjectFilterAdapter.OnProjectFilterClickListener {
    @BindView(R.id.rvGPSDevice)
    RecyclerView rvGPSDevice;
    private GpsDeviceAdapter deviceAdapter;
    /**
     * Reused across loads: fetchGpsDeviceData rebuilds it from each successful non-empty response
     * and hands it to deviceAdapter.setDevices.
     */
    private ArrayList<GpsDeviceItem> deviceList;
    @BindView(R.id.edSearch)
    EditText edSearchVehicle;
    @BindView(R.id.tvNoDataAvailableDevice)
    TextView tvNoDataAvailableDevice;
    @BindView(R.id.pb_report)
    ProgressBar pbReport;
    @BindView(R.id.rvProjectFilter)
    RecyclerView rvProjectFilter;
    @BindView(R.id.panelProjectFilter)
    RelativeLayout panelProjectFilter;
    private ProjectFilterAdapter projectFilterAdapter;
    /**
     * Captured in onCreateOptionsMenu and null until then, which is why the project callback
     * checks it before changing its visibility.
     */
    private MenuItem filterMenuItem;
    /**
     * True until the first device response arrives; loadDevices uses it to decide whether to send
     * the module arguments.
     */
    private boolean firstLoad = true;
    /**
     * Starts at "16". fetchGpsDeviceData resets it to "16" on every request; the single-project
     * case and openAddDevice overwrite it.
     */
    private String projectId = "16";
    /**
     * Set when a single project is auto-selected or when the add screen is opened; onResume loads
     * nothing while it is false.
     */
    private boolean projectSelected = false;
    /**
     * onActivityResult sets it true on RESULT_OK with the shared request code and false on any
     * other result, so the next onResume reloads or skips.
     */
    private boolean reloadOnResume = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_device, container, false);
        // Must run before any bound view field is touched below; it fills those fields through
        // GpsDeviceOverview_ViewBinding.
        ButterKnife.bind(this, view);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.gps_device);
        // Without this, onCreateOptionsMenu is never called and neither the filter item nor the
        // add item appears.
        setHasOptionsMenu(true);
        deviceAdapter = new GpsDeviceAdapter(context, this);
        deviceList = new ArrayList<>();
        rvGPSDevice.setLayoutManager(new LinearLayoutManager(getFragmentContext()));
        rvGPSDevice.setAdapter(deviceAdapter);
        edSearchVehicle.addTextChangedListener(this);
        projectFilterAdapter = new ProjectFilterAdapter(this, getActivity());
        rvProjectFilter.setAdapter(projectFilterAdapter);
        rvProjectFilter.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Must come after both adapters exist, because it clears deviceAdapter and may fill
        // projectFilterAdapter; the first device load is chained to the end of this request.
        loadProjectFilters();
        // Tapping the panel itself hides it; the filter menu item shows it again.
        panelProjectFilter.setOnClickListener(v -> {
            if (panelProjectFilter.getVisibility() == View.VISIBLE) {
                panelProjectFilter.setVisibility(View.INVISIBLE);
            }
        });
        return view;
    }

    /**
     * Every device reload goes through here: after projects load, after a project pick, after an
     * OK result from add or edit, and on resume.
     */
    private void loadDevices() {
        if (isNetworkAvailable()) {
            pbReport.setVisibility(View.VISIBLE);
            deviceAdapter.clearDevices();
            // The first request carries the module details, later ones do not
            if (firstLoad) {
                fetchGpsDeviceData("Open", "1137", "Overview", getPreferenceHelper().getDriverId());
            } else {
                fetchGpsDeviceData(null, null, null, null);
            }
        } else {
            showNoInternetMessage();
        }
    }

    /**
     * Queues a Retrofit request for the user's devices; the callbacks run on the Android main
     * thread, so they update views directly.
     */
    private void fetchGpsDeviceData(String zone, String moduleId, String moduleName, String driverId) {
        // Because this runs on every request, projectId reads "16" after any load until
        // openAddDevice sets it again.
        projectId = "16";
        pbReport.setVisibility(View.VISIBLE);
        Call<ApiListResponse> gpsDeviceDataCall = getApiService().getGpsDeviceData("getGpsDeviceData",
                getPreferenceHelper().getUserId(),
                zone,
                moduleId,
                moduleName,
                0,
                driverId
        );
        gpsDeviceDataCall.enqueue(new Callback<ApiListResponse>() {
            @Override
            public void onResponse(Call<ApiListResponse> call, Response<ApiListResponse> response) {
                // Set on any HTTP response, error statuses included, so later loads send null
                // module arguments; a network failure leaves it true.
                firstLoad = false;
                // Clears the stored selected-device data, which onItemClick and openAddDevice also
                // do before opening a screen.
                getPreferenceHelper().setSelectedDeviceData("");
                pbReport.setVisibility(View.INVISIBLE);
                try {
                    ApiListResponse resources = response.body();
                    if (resources != null) {
                        // A status other than SUCCESS shows the server error message, as does a
                        // null body, which Retrofit gives for non-2xx responses.
                        if (resources.status.equals("SUCCESS")) {
                            // An empty data list leaves both deviceList and the adapter as they
                            // were.
                            if (resources.data.size() > 0) {
                                // Old entries are removed before the new ones are appended; the
                                // no-data label is hidden only in this branch.
                                if (deviceList.size() > 0) {
                                    tvNoDataAvailableDevice.setVisibility(View.GONE);
                                    deviceList.clear();
                                    deviceAdapter.clearDevices();
                                }
                                for (int i = 0; i < resources.data.size(); i++) {
                                    JsonObject oBjResponse = resources.data.get(i);
                                    // Every key except EXPIREDATE must be present. A missing one
                                    // makes get() return null, and the exception drops the whole
                                    // response in the catch below, which reports it.
                                    String gpsDeviceId = oBjResponse.get("GPSDEVICEID").getAsString();
                                    String deviceName = oBjResponse.get("DEVICENAME").getAsString();
                                    String companyId = oBjResponse.get("COMPANYID").getAsString();
                                    String company = oBjResponse.get("COMPANY").getAsString();
                                    String locationId = oBjResponse.get("LOCATIONID").getAsString();
                                    String location = oBjResponse.get("LOCATION").getAsString();
                                    String deviceModel = oBjResponse.get("DEVICEMODEL").getAsString();
                                    String deviceModelId = oBjResponse.get("DEVICEMODELID").getAsString();
                                    String imeiNumber = oBjResponse.get("IMEINUMBER").getAsString();
                                    String vehicleId = oBjResponse.get("VEHICLEID").getAsString();
                                    String vehicleNumber = oBjResponse.get("VEHICLENUMBER").getAsString();
                                    String vehicleName = oBjResponse.get("VEHICLENAME").getAsString();
                                    String simNumber = oBjResponse.get("SIMNUMBER").getAsString();
                                    String createdDate = oBjResponse.get("CREATEDDATE").getAsString();
                                    String activationDate = oBjResponse.get("ACTIVATIONDATE").getAsString();
                                    String status = oBjResponse.get("STATUS").getAsString();
                                    String timezone = oBjResponse.get("TIMEZONE").getAsString();
                                    String totalport = oBjResponse.get("TOTALPORT").getAsString();
                                    // toString keeps the raw JSON text of this value, so an object
                                    // or array comes through whole, and a JSON string keeps its
                                    // quotes, unlike the getAsString fields.
                                    String portSpecification = oBjResponse.get("PORTSPECIFICATION").toString();
                                    String expirydate = oBjResponse.has("EXPIREDATE") ? oBjResponse.get("EXPIREDATE").getAsString() : "";
                                    // The constructor order differs from the read order:
                                    // totalport, portSpecification and expirydate come before
                                    // timezone, which is last.
                                    deviceList.add(new GpsDeviceItem(gpsDeviceId, deviceName, companyId, company, locationId, location, deviceModel, deviceModelId, imeiNumber, vehicleId, vehicleNumber, vehicleName, simNumber, createdDate, activationDate, status, totalport,
                                            portSpecification, expirydate, timezone));
                                }
                                // The adapter receives the rebuilt list once, after every entry
                                // has parsed.
                                deviceAdapter.setDevices(deviceList);
                            }
                        } else {
                            showMessage(getFragmentContext().getString(R.string.oops_something_wrong_server));
                        }
                    } else {
                        showMessage(getFragmentContext().getString(R.string.oops_something_wrong_server));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getFragmentContext().getString(R.string.oops_something_wrong_server));
                }
            }

            @Override
            public void onFailure(Call<ApiListResponse> call, Throwable t) {
                // A network failure hides the spinner but leaves firstLoad unchanged, so the next
                // load again sends the module arguments.
                pbReport.setVisibility(View.INVISIBLE);
                showMessage(getFragmentContext().getString(R.string.oops_something_wrong_server));
            }
        });
    }

    /**
     * Fetches the user's projects with RxJava on the io scheduler and handles the result on the
     * main thread; whether devices then load depends on how the stream ends.
     */
    private void loadProjectFilters() {
        if (isNetworkAvailable()) {
            pbReport.setVisibility(View.VISIBLE);
            // Empties the device list while projects load, so no stale devices stay on screen.
            deviceAdapter.clearDevices();
            getApiService().getProjectData("getVTSProjectData",
                    getPreferenceHelper().getUserId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<ArrayList<ProjectFilterItem>>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ApiResponse<ArrayList<ProjectFilterItem>> response) {
                            pbReport.setVisibility(View.INVISIBLE);
                            // Branches on the project count: zero or one hides the filter menu,
                            // and more than one fills the filter list and shows the menu.
                            if (response.getStatus().equals("SUCCESS")) {
                                if (response.getData().size() == 0) {
                                    if (filterMenuItem != null)
                                        filterMenuItem.setVisible(false);
                                } else if (response.getData().size() == 1) {
                                    // A single project is selected directly, no filter needed
                                    if (filterMenuItem != null)
                                        filterMenuItem.setVisible(false);
                                    // Stored both in preferences and in the field; projectSelected
                                    // lets onResume reload later.
                                    getPreferenceHelper().setProjectId(response.getData().get(0).getProjectId());
                                    projectId = response.getData().get(0).getProjectId();
                                    projectSelected = true;
                                } else {
                                    projectFilterAdapter.setProjects(response.getData());
                                    if (filterMenuItem != null)
                                        filterMenuItem.setVisible(true);
                                    // Leaving early skips hiding the panel so the user can pick a
                                    // project; onComplete still runs afterwards and loads the
                                    // devices.
                                    return;
                                }
                                // Reached for zero or one project, when no chooser is needed.
                                panelProjectFilter.setVisibility(View.INVISIBLE);
                            } else if (filterMenuItem != null)
                                filterMenuItem.setVisible(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            pbReport.setVisibility(View.INVISIBLE);
                            showErrorMessage();
                        }

                        @Override
                        public void onComplete() {
                            loadDevices();
                        }
                    });
        } else {
            showNoInternetMessage();
        }
    }

    @Override
    public void onItemClick(GpsDeviceItem gpsDeviceItem, int position) {
        if (isNetworkAvailable()) {
            Intent editDeviceIntent = new Intent(context, EditGpsDevice.class);
            getPreferenceHelper().setSelectedDeviceData("");
            editDeviceIntent.putExtra("GpsDeviceItem", gpsDeviceItem);
            startActivityForResult(editDeviceIntent, Integer.parseInt("1137"));
        } else showNoInternetMessage();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        deviceAdapter.getFilter().filter(s.toString(), resultCount -> {
            if (resultCount == 0 && !s.toString().equals(""))
                tvNoDataAvailableDevice.setVisibility(View.VISIBLE);
            else tvNoDataAvailableDevice.setVisibility(View.GONE);
        });
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onProjectFilterClick(int projectPosition) {
        ProjectFilterItem item = projectFilterAdapter.getProject(projectPosition);
        getPreferenceHelper().setProjectId(item.getProjectId());
        loadDevices();
        panelProjectFilter.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // Resets the stored project id to "16" and drops the static cache in ResponseCache.
        super.onDestroy();
        getPreferenceHelper().setProjectId("16");
        ResponseCache.cachedData = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == Integer.parseInt("1137")) {
            reloadOnResume = true;
            loadDevices();
        } else reloadOnResume = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_filter, menu);
        filterMenuItem = menu.findItem(R.id.menu_filter);
        MenuItem menuItem = menu.findItem(R.id.menu_add);
        menuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter)
            panelProjectFilter.setVisibility(panelProjectFilter.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
        else if (item.getItemId() == R.id.menu_add)
            openAddDevice();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the preference project id into the field and sets projectSelected, so the onResume
     * after the add screen returns can restore that project.
     */
    public void openAddDevice() {
        if (isNetworkAvailable()) {
            getPreferenceHelper().setSelectedDeviceData("");
            projectId = getPreferenceHelper().getProjectId();
            startActivityForResult(new Intent(context, AddDeviceActivity.class), Integer.parseInt("1137"));
            projectSelected = true;
        } else showNoInternetMessage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Emptying the box fires onTextChanged with an empty query, which resets the adapter
        // filter and hides the no-data label.
        edSearchVehicle.setText(null);
        // Reload only once a project is known; restore it unless it is the default one
        if (reloadOnResume) {
            if (projectSelected && !projectId.equals("16"))
                getPreferenceHelper().setProjectId(projectId);
            else if (!projectSelected)
                return;
            loadDevices();
        }
    }
}
