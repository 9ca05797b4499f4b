package vendors.grid;

public class VendorProvider {

    public static final String GRID_VENDOR = "grid.vendor";

    public static final String ELEMENT_34 = "element34";

    /**
     * the method that returns the correct implementation with the selected vendor
     *
     * @return VendorInterface
     */
    public static VendorInterface getVendor() {
        // Read on every call. Unset or unmatched values, compared case-insensitively, give
        // DummyVendor.
        String vendor = System.getProperty(GRID_VENDOR);
        if (ELEMENT_34.equalsIgnoreCase(vendor)) {
            return new Element34VendorSBox();
        } else {
            return new DummyVendor();
        }
    }
}
