/*
 * Parses a JSON array of parking spots from a stream into Plaza objects, one for each array
 * element, in array order.
 */
package uy.ixtera.multimedios.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.model.ParkingState;
import uy.ixtera.multimedios.model.Plaza;

public class MyItemReader {

    private static final String REGEX_INPUT_BOUNDARY_BEGINNING = "\\A";

    public List<Plaza> read(InputStream inputStream) throws JSONException {
        List<Plaza> items = new ArrayList<Plaza>();

        Scanner scanner = new Scanner(inputStream);
        // With the \A delimiter, next() returns the whole remaining input as a single token. An
        // empty stream throws NoSuchElementException.
        String response = scanner.useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next();
        JSONArray plazasAsJSONArray = new JSONArray(response);

        for (int i = 0; i < plazasAsJSONArray.length(); i++) {
            JSONObject plaza = plazasAsJSONArray.getJSONObject(i);

            double lat = plaza.getDouble("latitud");
            double lng = plaza.getDouble("longitud");
            String _estado = plaza.getString("estado");
            String label = plaza.getString("label");

            // The estado string must match a ParkingState constant name exactly, or valueOf throws
            // IllegalArgumentException.
            ParkingState estado = ParkingState.valueOf(_estado);

            Plaza item = new Plaza(lat, lng, estado, label);
            items.add(item);
        }
        return items;
    }
}
