package cachet.plugins.screenstate;

public final class R {
    private R() {
    }
}
