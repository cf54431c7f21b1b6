/*
 * Carries one vehicle's live state from ApiService's tooltip request, filled by Gson. Most fields
 * are public and read directly. Some getters add fallbacks: the ports read "na" for null,
 * getSensorData never returns null, and getAllPortCheck turns the raw ports into a View
 * visibility. The class and all three nested classes are Serializable, so a whole item can be
 * serialized together with its sensor data, temperatures and drivers.
 */
package com.taltator.flitrack.vts.models;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.List;

/**
 * One vehicle's live state, as the server's tooltip data sends it (upper-case keys). The screens
 * read the keys as fields and, where they use the lower-case names, through the getters.
 */
public class TooltipItem implements Serializable {

    /**
     * An int, so a missing id reads as 0 rather than null.
     */
    public int VEHICLE_ID;
    public String VEHICLE_NUMBER;
    public String VEHICLETYPE;
    public String VEHICLESTATUS;
    /**
     * LAT/LON and LATITUDE/LONGITUDE are separate fields that Gson fills independently.
     * getPosition and the getters read only LAT and LON.
     */
    public Double LAT;
    public Double LON;
    public Double LATITUDE;
    public Double LONGITUDE;
    /**
     * Private and reached only through getANGLE and setANGLE, which is the one setter in the
     * class.
     */
    private String ANGLE;
    public String LOCATION;
    public String nearestPOI;
    public String DATA_RECEIVED_TIME;
    public String SPEED;
    public String SPEEDUNIT;
    public String AVG_SPEED;
    public String MAX_SPEED;
    public String ODOMETER;
    public String TRAVELDISTANCE;
    public String TRAVELDURATION;
    public String LASTRUNNINGDISTANCE;
    public String LASTRUNNINGDURATION;
    public String LASTPARKDURATION;
    public String STOPDURATION;
    public String FUEL;
    public String ALERT;
    public String IMEINO;
    public String ISIMMOBILIZE;
    public String ISSECURITY;
    public String DEVICEMODEL;
    public String BATTERYPERCENT;
    public String INTERNALBATTERYPERCENTAGE;
    public String INTERNALBATTERYVOLTAGE;
    public String VEHICLE_LICENCE_EXPIRE;
    public String IGNITIONPORT;
    public String ACPORT;
    public String GPSPORT;
    public String DOORPORT;
    public String FUELPORT;
    public String POWERPORT;
    public String SEATPORT;
    /**
     * Boxed Booleans: they are null when the key is absent, and unboxing a null one in a condition
     * throws NullPointerException.
     */
    public Boolean isSMSConfigured;
    public Boolean isEmailConfigured;
    private SensorData sensorData;
    /**
     * Both lists have no initial value and their getters return them as they are, so callers must
     * handle null.
     */
    private List<TemperatureData> TEMPERATURE_DATA;
    private List<DriverInfo> DRIVER_INFO;

    /** A temperature sensor's reading and its battery. */
    public static class TemperatureData implements Serializable {
        public String TEMPERATURE;
        public String TEMPERATURE_PORT;
        public String UNIT;
        public String battery;
        public String batteryPort;
    }

    /** A driver of the vehicle: the name, up to two numbers and the photo's image id ("0": none). */
    public static class DriverInfo implements Serializable {
        private String DRIVER_NAME;
        private String DRIVER_NO;
        private String DRIVER_NO2;
        private String driverimg;

        public String getDRIVER_NAME() {
            return DRIVER_NAME;
        }

        public String getDRIVER_NO() {
            return DRIVER_NO;
        }

        public String getDRIVER_NO2() {
            return DRIVER_NO2;
        }

        public String getDriverimg() {
            return driverimg;
        }
    }

    public static class SensorData implements Serializable {
        /**
         * Starts as an empty string rather than null, so the SensorData that getSensorData creates
         * reports a non-null externalPower.
         */
        private String externalPower = "";

        public String getExternalPower() {
            return externalPower;
        }
    }

    public int getVEHICLE_ID() {
        return VEHICLE_ID;
    }

    public String getVEHICLETYPE() {
        return VEHICLETYPE;
    }

    public String getVEHICLESTATUS() {
        return VEHICLESTATUS;
    }

    public Double getLAT() {
        return LAT;
    }

    public Double getLON() {
        return LON;
    }

    /**
     * Both LAT and LON must be set: LatLng takes primitive doubles, so a null Double is unboxed
     * and throws NullPointerException.
     */
    public LatLng getPosition() {
        return new LatLng(LAT, LON);
    }

    public String getANGLE() {
        return ANGLE;
    }

    public void setANGLE(String angle) {
        ANGLE = angle;
    }

    public String getLOCATION() {
        return LOCATION;
    }

    public String getDATA_RECEIVED_TIME() {
        return DATA_RECEIVED_TIME;
    }

    public String getSPEEDUNIT() {
        return SPEEDUNIT;
    }

    public String getIMEINO() {
        return IMEINO;
    }

    public String getISIMMOBILIZE() {
        return ISIMMOBILIZE;
    }

    public String getISSECURITY() {
        return ISSECURITY;
    }

    public String getINTERNALBATTERYPERCENTAGE() {
        return INTERNALBATTERYPERCENTAGE;
    }

    public String getINTERNALBATTERYVOLTAGE() {
        return INTERNALBATTERYVOLTAGE;
    }

    public SensorData getSensorData() {
        // Without sensor data it returns a new SensorData on each call, and that object is never
        // stored in the field.
        return sensorData == null ? new SensorData() : sensorData;
    }

    public List<TemperatureData> getTEMPERATURE_DATA() {
        return TEMPERATURE_DATA;
    }

    public List<DriverInfo> getDRIVER_INFO() {
        return DRIVER_INFO;
    }

    /** A port's value: "1" on, "0" off, "na" when the device has no such port. */
    public String getIGNITIONPORT() {
        return IGNITIONPORT == null ? "na" : IGNITIONPORT;
    }

    /**
     * Same "na" fallback as getIGNITIONPORT, so callers can compare with equals without a null
     * check.
     */
    public String getACPORT() {
        return ACPORT == null ? "na" : ACPORT;
    }

    public String getGPSPORT() {
        return GPSPORT == null ? "na" : GPSPORT;
    }

    public String getDOORPORT() {
        return DOORPORT == null ? "na" : DOORPORT;
    }

    public String getFUELPORT() {
        return FUELPORT == null ? "na" : FUELPORT;
    }

    public String getPOWERPORT() {
        return POWERPORT == null ? "na" : POWERPORT;
    }

    public String getSEATPORT() {
        return SEATPORT == null ? "na" : SEATPORT;
    }

    /** Whether a speed is reported. */
    public boolean isSpeed() {
        return SPEED != null;
    }

    /** The ports' panel: shown when the device reports any port. */
    public int getAllPortCheck() {
        // Checks the raw fields rather than the getters, because the getters turn null into "na"
        // and never return null. For example, if only DOORPORT is set the result is VISIBLE, and
        // if all seven are null it is GONE. A port that the server itself sends as "na" still
        // counts as present.
        for (String port : new String[]{IGNITIONPORT, ACPORT, GPSPORT, DOORPORT, FUELPORT, POWERPORT, SEATPORT}) {
            if (port != null) return View.VISIBLE;
        }
        return View.GONE;
    }
}
