/**
 * Carries one HTTP exchange: the url, an optional body and the handler to notify. It also holds
 * the response bytes or error text and a byte count, which the code running the request fills in.
 */
public final class HttpRequest {
    private String url;
    private String method;
    private byte[] body;
    private ResponseHandler handler;
    /**
     * Null until setResponse; handlers read it from the request they are passed.
     */
    private byte[] response;
    private String error;
    /**
     * Public and never set in this class.
     */
    public long bytesRead;

    public HttpRequest(String url, byte[] body, ResponseHandler handler) {
        this.url = url;
        this.body = body;
        this.handler = handler;
        // A null body means GET, and any body, even an empty one, means POST; setMethod can change
        // this later.
        this.method = body == null ? "GET" : "POST";
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final byte[] getBody() {
        return body;
    }

    public final ResponseHandler getHandler() {
        return handler;
    }

    // type 1 requests wait for a worker of their own; the game sends none
    public final int getType() {
        return 0;
    }

    public final byte[] getResponse() {
        return response;
    }

    public final void setResponse(byte[] response) {
        this.response = response;
    }

    public final String getError() {
        return error;
    }

    public final void setError(String error) {
        this.error = error;
    }
}
