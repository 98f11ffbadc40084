package zone.moddev.mc.lib.machine.definition;

import zone.moddev.mc.lib.machine.feature.StorageAdmission;

/** Declares a storage admission either as a class or as a processor name, never both. */
public record AdmissionDeclaration(
        Class<? extends StorageAdmission> type,
        String processor) {

    /** Requires exactly one of class or non-blank processor name. */
    public AdmissionDeclaration {
        // The equality test rejects both-null and both-set at once; a blank processor name also
        // fails even though it is non-null.
        if ((type == null) == (processor == null) || processor != null && processor.isBlank())
            throw new IllegalArgumentException("Specify one filter-class or filter-processor");
    }

    /**
     * Loads an admission declaration from a class name or a processor name.
     *
     * @param className  the admission class name, or {@code null}.
     * @param processor  the admission processor name, or {@code null}.
     * @param classLoader the loader that should locate the admission class.
     * @return the declaration, or {@code null} if neither is present.
     */
    public static AdmissionDeclaration load(String className, String processor, ClassLoader classLoader) {
        // With no class name, an absent processor means no declaration at all, so null is returned
        // rather than an error.
        if (className == null) return processor == null ? null : new AdmissionDeclaration(null, processor);
        if (processor != null)
            throw new IllegalArgumentException("Specify one filter-class or filter-processor");
        try {
            // Passing false loads the class without running its static initializers; asSubclass
            // throws ClassCastException for non-admission classes, which is converted below.
            Class<? extends StorageAdmission> type = Class.forName(className, false, classLoader)
                    .asSubclass(StorageAdmission.class);
            // Requires a public no-argument constructor
            type.getConstructor();
            return new AdmissionDeclaration(type, null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Invalid admission class: " + className, e);
        }
    }

    /**
     * Creates the configured admission.
     *
     * @return a new instance of the admission class.
     */
    public StorageAdmission create() {
        // Only meaningful for class declarations, because type is null when the declaration names
        // a processor.
        try { return type.getConstructor().newInstance(); }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate admission class: " + type.getName(), e);
        }
    }
}
