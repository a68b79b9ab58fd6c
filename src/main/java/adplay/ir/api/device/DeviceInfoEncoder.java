/*
 * Builds the JSON sent as a token request's "info". encode fills a SettingsMap with brand, model,
 * SDK level, package name and the given Time in milliseconds. It then folds the request map into a
 * single REQUEST value of key=value lines and hands the map to SettingsParser.parseMap. The result
 * is kept in data, so getData is null until encode has run, and each encode replaces the previous
 * result.
 */
package adplay.ir.api.device;

import android.content.Context;
import android.os.Build;
import android.text.format.Time;

import adplay.ir.api.ApiException;
import adplay.ir.api.SettingKey;
import adplay.ir.api.SettingsParser;
import adplay.ir.api.util.SettingsMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * Turns a few device facts and a request's info map into the JSON sent as "info".
 */
public class DeviceInfoEncoder {
    private final Context context;
    private final Time time;
    private JSONObject data;

    public DeviceInfoEncoder(Context context, Time time) {
        this.context = context;
        this.time = time;
    }

    public DeviceInfoEncoder encode(Map<String, String> info) throws ApiException {
        SettingsMap map = new SettingsMap();
        map.put(SettingKey.BRAND, Build.BRAND);
        map.put(SettingKey.MODEL, Build.MODEL);
        map.put(SettingKey.SDK_INT, String.valueOf(Build.VERSION.SDK_INT));
        map.put(SettingKey.PACKAGE_NAME, context.getPackageName());
        map.put(SettingKey.TIME, String.valueOf(time.toMillis(false)));
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> entry : info.entrySet())
            lines.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        map.put(SettingKey.REQUEST, lines.toString());
        data = SettingsParser.parseMap(map);
        return this;
    }

    public JSONObject getData() {
        return data;
    }
}
