/*
 * Keeps each row as a Gson JsonObject for the caller to read by key. The data field stays null
 * when the answer has none.
 */
package com.taltator.flitrack.vts.network;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/** The server's answer that carries a list of rows with upper-case keys. */
public class ApiListResponse {
    public String status;
    public String result;
    public String message;
    public String language;
    public String localizedMessage;
    public ArrayList<JsonObject> data;
}
