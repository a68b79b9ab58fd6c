package adplay.ir.api;

/**
 * The device facts sent with a token request. A multiline key holds key=value lines.
 */
public enum SettingKey {
    BRAND(false), MODEL(false), SDK_INT(false), PACKAGE_NAME(false), TIME(false), REQUEST(true);

    private final boolean multiline;

    SettingKey(boolean multiline) {
        this.multiline = multiline;
    }

    public boolean isMultiline() {
        return multiline;
    }
}
