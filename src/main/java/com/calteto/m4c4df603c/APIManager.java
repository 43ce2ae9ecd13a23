/*
 * Fetches one JSON object from the station's API and parses it. The base URL comes from
 * ConfigSingleton, so setParentContext must have run first.
 */
package com.calteto.m4c4df603c;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

//Talks to the station's API; call it off the main thread
public class APIManager {

    //GETs <API base URL><name>; null when the call or the parse fails
    public static JSONObject getDataFromServer(String name) {
        try (InputStream input = new URL(ConfigSingleton.getInstance().getApiUrl() + name).openStream()) {
            Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
            // An empty body becomes an empty string, which JSONObject rejects, so that case also
            // ends in null.
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
