/**
 * Callbacks for an HttpRequest, one for success and one for failure, each given the request so it
 * can read the response or error.
 */
public interface ResponseHandler {
    void onSuccess(HttpRequest request);

    void onError(HttpRequest request);
}
