package zone.moddev.mc.lib.api.capabilities;

/** What the outside may do with one slot or tank: automation obeys it, the machine itself does not. */
public enum Role {
    STORAGE(true, true),
    OUTPUT(false, true),
    MANUAL(false, false);

    private final boolean insert;
    private final boolean extract;

    Role(boolean insert, boolean extract) {
        this.insert = insert;
        this.extract = extract;
    }

    public boolean canInsert() { return insert; }
    public boolean canExtract() { return extract; }
}
