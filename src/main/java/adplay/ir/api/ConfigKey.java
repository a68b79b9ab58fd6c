package adplay.ir.api;

/**
 * The names of the config's keys.
 */
public enum ConfigKey {
    neverShowPopup, nextPopup, nextTokenRequest, totalView, nextNotification, requestPeriod,
    ipApi, displayPeriod, laterPeriod, notificationPeriod, pluginVersion, platform
}
