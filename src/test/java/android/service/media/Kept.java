package android.service.media;

/** Test helper: keeps what a MediaBrowserService sends to its Result, as a browsing car would. */
public class Kept<T> extends MediaBrowserService.Result<T> {
    public T value;

    public Kept(MediaBrowserService service) { service.super("test"); }

    @Override void onResultSent(T result, int flags) { value = result; }
}
