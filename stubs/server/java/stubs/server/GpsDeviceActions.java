/*
 * Stand-in for the fleet server (see FleetServer): the actions of the GPS device screens, over the
 * data set's projects, companies, branches, devices and device models.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GpsDeviceActions {

    private GpsDeviceActions() {
    }

    static void register() {
        FleetServer.register("getVTSProjectData", (s, f) -> {
            JsonArray out = new JsonArray();
            for (JsonObject p : objects(s.list("projects"))) {
                if (p.getAsJsonArray("userIds").contains(new JsonPrimitive(f.get("userId")))) {
                    out.add(pick(p, "projectId", "projectName"));
                }
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getGpsDeviceData", (s, f) -> {
            JsonArray out = new JsonArray();
            for (JsonObject device : objects(s.list("devices"))) {
                if (sees(s, f.get("userId"), device.get("COMPANYID").getAsInt())) out.add(device);
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getTimeZoneData", (s, f) -> FleetServer.ok(s.list("timeZones")));
        FleetServer.register("getPortSpecification", (s, f) -> {
            JsonObject model = byId(s.list("deviceModels"), "id", f.get("modelId"));
            return model == null ? FleetServer.fail("Unknown device model") : FleetServer.ok(model.getAsJsonArray("ports"));
        });
        FleetServer.register("editGPSDevice", GpsDeviceActions::editDevice);
        FleetServer.register("getCompany", (s, f) -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : objects(s.list("companies"))) {
                boolean ofReseller = f.get("parentId") == null || c.get("resellerId").getAsString().equals(f.get("parentId"));
                if (ofReseller && sees(s, f.get("userId"), c.get("companyId").getAsInt())) out.add(pick(c, "companyId", "companyName"));
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getBranch", (s, f) -> {
            List<String> companies = ids(f.get("companyIds"));
            JsonArray out = new JsonArray();
            for (JsonObject b : objects(s.list("branches"))) {
                if (companies.contains(b.get("companyId").getAsString())) out.add(pick(b, "branchId", "branchName"));
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getAddDeviceList", (s, f) -> {
            String name = f.get("listName");
            JsonArray out = new JsonArray();
            if ("user".equals(name)) {
                for (JsonObject u : objects(s.list("branchUsers"))) {
                    if (u.get("branchId").getAsString().equals(f.get("parentId"))) out.add(pick(u, "id", "name"));
                }
            } else if ("deviceModel".equals(name)) {
                for (JsonObject m : objects(s.list("deviceModels"))) out.add(pick(m, "id", "name"));
            } else if (s.data.has(name + "s")) {
                out = s.list(name + "s");
            } else {
                return FleetServer.fail("Unknown list " + name);
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("addGPSDevice", GpsDeviceActions::addDevice);
    }

    private static JsonObject editDevice(FleetServer s, Map<String, String> f) {
        JsonObject device = byId(s.list("devices"), "GPSDEVICEID", f.get("gpsDeviceId"));
        if (device == null) return FleetServer.fail("Device not found");
        JsonObject model = byId(s.list("deviceModels"), "id", device.get("DEVICEMODELID").getAsString());
        device.addProperty("VEHICLENUMBER", f.get("vehicleNo"));
        device.addProperty("VEHICLENAME", f.get("vehicleName"));
        device.addProperty("DEVICENAME", f.get("deviceName"));
        device.addProperty("SIMNUMBER", f.get("simNumber"));
        device.addProperty("IMEINUMBER", f.get("imeiNumber"));
        device.addProperty("TIMEZONE", f.get("timeZoneId"));
        device.add("PORTSPECIFICATION", portSpecification(s, model, f.get("portAllocationData")));
        JsonObject vehicle = byId(s.list("vehicles"), "vehicleId", device.get("VEHICLEID").getAsString());
        if (vehicle != null) {
            vehicle.addProperty("vehicleNumber", f.get("vehicleNo"));
            vehicle.addProperty("vehicleName", f.get("vehicleName"));
        }
        return FleetServer.ok(new JsonArray());
    }

    private static JsonObject addDevice(FleetServer s, Map<String, String> f) {
        JsonObject model = byId(s.list("deviceModels"), "id", f.get("deviceModelId"));
        if (model == null) return FleetServer.fail("Unknown device model");
        for (JsonObject other : objects(s.list("devices"))) {
            if (other.get("IMEINUMBER").getAsString().equals(f.get("imeiNumber")))
                return FleetServer.fail("A device with this IMEI number exists already");
        }
        JsonObject company = byId(s.list("companies"), "companyId", f.get("companyId"));
        if (company == null) {
            company = new JsonObject();
            company.addProperty("companyId", nextId(s.list("companies"), "companyId"));
            company.addProperty("companyName", f.get("companyName"));
            company.addProperty("resellerId", Integer.parseInt(f.get("resellerId")));
            s.list("companies").add(company);
            s.user(f.get("userId")).getAsJsonArray("companyIds").add(company.get("companyId"));
        }
        JsonObject branch = byId(s.list("branches"), "branchId", f.get("branchId"));
        if (branch == null) {
            branch = new JsonObject();
            branch.addProperty("branchId", nextId(s.list("branches"), "branchId"));
            branch.addProperty("branchName", f.get("branchName"));
            branch.add("companyId", company.get("companyId"));
            s.list("branches").add(branch);
        }
        if ("-1".equals(f.get("addUserId"))) {
            JsonObject user = new JsonObject();
            user.addProperty("id", nextId(s.list("branchUsers"), "id"));
            user.addProperty("name", f.get("loginId"));
            user.add("branchId", branch.get("branchId"));
            s.list("branchUsers").add(user);
        }
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("vehicleId", nextId(s.list("vehicles"), "vehicleId"));
        vehicle.addProperty("vehicleNumber", f.get("vehicleNumber"));
        vehicle.addProperty("vehicleName", f.get("vehicleName"));
        vehicle.addProperty("vehicleType", "Truck");
        vehicle.add("companyId", company.get("companyId"));
        vehicle.add("branchId", branch.get("branchId"));
        s.list("vehicles").add(vehicle);

        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
        JsonObject device = new JsonObject();
        device.addProperty("GPSDEVICEID", String.valueOf(nextId(s.list("devices"), "GPSDEVICEID")));
        device.addProperty("DEVICENAME", f.get("vehicleName") + " tracker");
        device.addProperty("COMPANYID", company.get("companyId").getAsString());
        device.addProperty("COMPANY", company.get("companyName").getAsString());
        device.addProperty("LOCATIONID", branch.get("branchId").getAsString());
        device.addProperty("LOCATION", branch.get("branchName").getAsString());
        device.addProperty("DEVICEMODEL", model.get("name").getAsString());
        device.addProperty("DEVICEMODELID", model.get("id").getAsString());
        device.addProperty("IMEINUMBER", f.get("imeiNumber"));
        device.addProperty("VEHICLEID", vehicle.get("vehicleId").getAsString());
        device.addProperty("VEHICLENUMBER", f.get("vehicleNumber"));
        device.addProperty("VEHICLENAME", f.get("vehicleName"));
        device.addProperty("SIMNUMBER", f.get("simNumber"));
        device.addProperty("CREATEDDATE", today);
        device.addProperty("ACTIVATIONDATE", today);
        device.addProperty("STATUS", "Active");
        device.addProperty("TIMEZONE", f.get("timeZoneId"));
        device.addProperty("TOTALPORT", String.valueOf(model.getAsJsonArray("ports").size()));
        device.add("PORTSPECIFICATION", portSpecification(s, model, f.get("portAllocationData")));
        device.addProperty("EXPIREDATE", f.get("expireDate"));
        s.list("devices").add(device);
        return FleetServer.ok(new JsonArray());
    }

    /** The saved ports from the form's allocation: model port, device port, saved entry id. */
    private static JsonArray portSpecification(FleetServer s, JsonObject model, String allocationData) {
        JsonArray spec = new JsonArray();
        if (allocationData == null || allocationData.isEmpty()) return spec;
        for (JsonObject allocation : objects(JsonParser.parseString(allocationData).getAsJsonArray())) {
            JsonObject port = byId(model.getAsJsonArray("ports"), "MODELPORTSPECIFICATIONID",
                    allocation.get("MODELPORTSPECIFICATIONID").getAsString());
            if (port == null) continue;
            JsonObject chosen = byId(port.getAsJsonArray("PORTALLOCATIONDATA"), "PORTALLOCATIONID",
                    allocation.get("PORTALLOCATIONID").getAsString());
            if (chosen == null) continue;
            String entryId = allocation.get("DEVICEPORTSPECIFICATIONID").getAsString();
            if (entryId.isEmpty()) {
                int next = s.data.has("nextPortEntryId") ? s.data.get("nextPortEntryId").getAsInt() : 9100;
                s.data.addProperty("nextPortEntryId", next + 1);
                entryId = String.valueOf(next);
            }
            JsonObject entry = new JsonObject();
            entry.add("PROPERTYNAME", port.get("PROPERTYNAME"));
            entry.add("PORTALLOCATION", chosen.get("PORTNAME"));
            entry.addProperty("DEVICEPORTSPECIFICATIONID", entryId);
            spec.add(entry);
        }
        return spec;
    }

    /** Whether the user's companies include this one. */
    static boolean sees(FleetServer s, String userId, int companyId) {
        JsonObject user = s.user(userId);
        return user != null && user.getAsJsonArray("companyIds").contains(new JsonPrimitive(companyId));
    }

    static Iterable<JsonObject> objects(JsonArray array) {
        java.util.ArrayList<JsonObject> out = new java.util.ArrayList<>();
        for (JsonElement e : array) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject byId(JsonArray array, String key, String id) {
        if (id == null) return null;
        for (JsonObject o : objects(array)) {
            if (o.has(key) && o.get(key).getAsString().equals(id)) return o;
        }
        return null;
    }

    static int nextId(JsonArray array, String key) {
        int max = 0;
        for (JsonObject o : objects(array)) max = Math.max(max, o.get(key).getAsInt());
        return max + 1;
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) out.add(key, from.get(key));
        return out;
    }

    /** The ids of a comma list such as "1, 2"; none for null or "". */
    static List<String> ids(String commaList) {
        if (commaList == null || commaList.trim().isEmpty()) return java.util.Collections.emptyList();
        return Arrays.asList(commaList.replace(" ", "").split(","));
    }
}
