/*
 * Checks how SettingsParser.parseMap turns a SettingsMap into a JSONObject with one key per entry,
 * whose values become numbers or strings and whose REQUEST text becomes a nested object.
 */
package adplay.ir.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adplay.ir.api.util.SettingsMap;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsParserTest {

    @Test
    public void valuesKeysFlagsAndRepeats() throws Exception {
        SettingsMap map = new SettingsMap();
        map.put(SettingKey.SDK_INT, "42");
        // "42" becomes the long 42, but "007" stays a string.
        map.put(SettingKey.MODEL, "007");
        // "1,234.5" drops its comma to give 1234.5, while "-3" stays a string. Dotted keys nest, a
        // bare "flag" becomes true, repeated r gives [1,"x"], and an escaped \n becomes a newline.
        map.put(SettingKey.REQUEST, "a=1,234.5\nb=-3\nc.d.e=true\nflag\nr=1\nr=x\nm=one\\ntwo\n");
        JSONObject json = SettingsParser.parseMap(map);

        assertEquals(42L, json.get("SDK_INT"));
        assertEquals("007", json.get("MODEL"));
        JSONObject request = json.getJSONObject("REQUEST");
        assertEquals(1234.5, request.get("a"));
        assertEquals("-3", request.get("b"));
        assertEquals(true, request.getJSONObject("c").getJSONObject("d").get("e"));
        assertEquals(true, request.get("flag"));
        assertEquals("[1,\"x\"]", request.getJSONArray("r").toString());
        assertEquals("one\ntwo", request.get("m"));
        assertTrue(json.length() == 3);
    }
}
