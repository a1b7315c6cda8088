package JalriTor;

/**
 * Stand-in for the maker's registration service, a purchase service that can't be had here.
 * It always answers unpaid, so the copy stays the demo. Only a test may set registered.
 */
public class Registration {
    String product;
    boolean registered = false;

    public Registration(GameCanvas canvas, String product) {
        this.product = product;
    }
    public boolean isRegistered() {
        return registered;
    }
    // No demo period to look up
    public void checkDemo() {
        System.out.println("Registration " + product + ": this copy is the demo");
    }
    // Asks for the purchase; the stand-in is never paid
    public void register() {
        System.out.println("Registration " + product + ": purchase requested, not paid; this copy stays the demo");
    }
}
