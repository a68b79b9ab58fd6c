/*
 * Converts a SettingsMap into a JSONObject keyed by each SettingKey's name. A multiline key's
 * value is read line by line as key=value entries into a child object, with dotted keys building
 * nested objects. Any other key's value becomes a single Boolean, Number or String. A
 * JSONException is wrapped in ApiException, and every throwable is then passed on unchanged
 * through throwUnchecked.
 */
package adplay.ir.api;

import adplay.ir.api.util.IoUtils;
import adplay.ir.api.util.SettingsMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsParser {


    public static JSONObject parseMap(SettingsMap map) {
        JSONObject object;
        try {
            object = new JSONObject();

            BufferedReader reader = null;
            for (SettingKey key : map.keySet()) {
                try {
                    if (key.isMultiline()) {
                        JSONObject childObject = new JSONObject();
                        String value = map.getValue(key);
                        reader = new BufferedReader(new StringReader(value), 1024);
                        String line = null;
                        while (true) {
                            try {
                                line = reader.readLine();
                            } catch (IOException e) {
                                // A read error ends the value just as end of input does.
                                break;
                            }
                            if (line == null)
                                break;
                            parseLine(childObject, line);
                        }
                        object.accumulate(key.name(), childObject);
                    } else {
                        Object value = parseValue(map.getValue(key));
                        object.accumulate(key.name(), value);
                    }
                } catch (JSONException e) {
                    throw new ApiException("Could not create JSON object for key " + key, e);
                } finally {
                    IoUtils.close(reader);
                }
            }
        } catch (Throwable e) {
            throwUnchecked(e);
            // This is never reached because throwUnchecked always throws; the assignment only
            // satisfies Java's definite-assignment rule for the return.
            object = null;
        }
        return object;
    }

    private static @SuppressWarnings("unchecked")
    <T extends Throwable> void throwUnchecked(Throwable e) throws T {
        // The cast to T is erased at runtime, so checked exceptions escape without being declared.
        throw (T) e;
    }

    private static void parseLine(JSONObject object, String line) throws JSONException {
        int index = line.indexOf('=');
        // A line with no '=' or starting with '=' becomes a true flag under its trimmed text, for
        // example "debug" gives {"debug": true}.
        if (index > 0) {
            String key = line.substring(0, index).trim();
            String textValue = line.substring(index + 1).trim();
            Object value = parseValue(textValue);
            if (value instanceof String)
                value = ((String) value).replaceAll("\\\\n", "\n");
            String[] keyparts = key.split("\\.");
            // For example, "a.b.c=1" gives {"a":{"b":{"c":1}}}.
            if (keyparts.length > 1)
                putNested(object, keyparts, value);
            else
                object.accumulate(key, value);
        } else {
            object.put(line.trim(), true);
        }
    }

    private static Object parseValue(String textvalue) {
        // true and false are matched case-insensitively.
        if (textvalue.equalsIgnoreCase("true"))
            return true;
        else if (textvalue.equalsIgnoreCase("false"))
            return false;

        String _thousand = "[1-9](?:\\d*|(?:\\d{0,2})(?:,\\d{3})*)";
        String _preThousand = "0?";
        String _decimal = "(?:\\.\\d*[1-9]+)?";
        String _decimalOnly = "\\.\\d*[1-9]+";
        String _onlyDecimal = _preThousand + _decimalOnly;
        String _oneZero = "0";
        // Accepted numbers are integers with no leading zero, optionally grouped with commas, and
        // may have a fraction ending in a nonzero digit; a bare fraction such as ".5" or "0.5", or
        // a single "0", is also accepted. "1,000" parses to 1000, but "1.0", "007" and "-5" stay
        // strings.
        String _number = "((" + _thousand + ")" + _decimal + ")|((" + _onlyDecimal + ")|(" + _oneZero
                + "))";

        if (textvalue.matches("(?:^|\\s)(" + _number + ")(?:\\s|$)")) {
            NumberFormat format = NumberFormat.getInstance(Locale.US);
            try {
                // US-locale parsing returns a Long for whole values and a Double otherwise; a
                // ParseException falls through to the text.
                return format.parse(textvalue);
            } catch (ParseException e) {
                // ignore
            }
        }

        return textvalue;
    }


    /**
     * Walks every key part except the last, creating missing child objects. Where a part holds an
     * array, it descends into the array's first object element. The last part's value is
     * accumulated.
     */
    private static void putNested(JSONObject json, String[] keyparts, Object value) throws JSONException {
        for (int i = 0; i < keyparts.length; i++) {
            String k = keyparts[i];
            if (i < keyparts.length - 1) {
                JSONObject childjson = null;
                if (json.isNull(k)) {
                    childjson = new JSONObject();
                    json.accumulate(k, childjson);
                } else {
                    Object possibleJson = json.get(k);
                    if (possibleJson instanceof JSONObject) {
                        childjson = json.getJSONObject(k);
                    } else if (possibleJson instanceof JSONArray) {
                        JSONArray array = json.getJSONArray(k);
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject obj = array.optJSONObject(j);
                            if (obj != null) {
                                childjson = obj;
                                break;
                            }
                        }
                    }
                    // For example, after "a=1", the line "a.b=2" is dropped because a holds a
                    // number.
                    if (childjson == null) {
                        // a key in the key path holds no JSON object to descend into.
                        // abort, since this value cannot be stored!
                        return;
                    }
                }
                json = childjson;
            } else {
                json.accumulate(k, value);
            }
        }
    }


}
