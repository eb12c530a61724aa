package expo.modules.keeperbleperipheral;

public final class R {
    private R() {
        // empty
    }
}
