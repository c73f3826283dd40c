package app.network.callback;

/**
 * Package cancel results are told apart by this tag; no cancel call exists to use it, so it is a
 * placeholder like StubCallback.
 */
public class PackageCancelCallback extends StubCallback {

    /**
     * The fully qualified class name keeps this tag distinct from every other callback's tag.
     */
    public static final String TAG = PackageCancelCallback.class.getName();
}
