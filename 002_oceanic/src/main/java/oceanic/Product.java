package oceanic;

/** What this build of the agent offers: the ARMR rule models it supports. */
public class Product {

    private final String[] supportedArmrModels;

    public Product(final String[] supportedArmrModels) {
        this.supportedArmrModels = supportedArmrModels.clone();
    }

    public String[] getSupportedArmrModels() {
        return supportedArmrModels.clone();
    }
}
