package zone.moddev.mc.lib.common.types;

/** A definition folder under a mod's {@code mmdlib/} root. */
public enum LocationType {
    MATERIAL("material");

    private final String folder;

    LocationType(String folder) {
        this.folder = folder;
    }

    public String folder() {
        return folder;
    }
}
