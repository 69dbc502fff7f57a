package oceanic.properties;

/** A setting's value with the full name (prefix included) it was given under. */
public class PropertyValue {

    private final String longName;
    private volatile String value;

    public PropertyValue(final String longName, final String value) {
        this.longName = longName;
        this.value = value;
    }

    public String longName() {
        return longName;
    }

    public String value() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
