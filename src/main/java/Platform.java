/*
 * Connects the game to the HTTP request queue and the application properties. Event 2005 clears
 * the shown rankings and enqueues a request to RankUrl, with this object as the handler. onSuccess
 * decodes the reply as UTF-8 and onError uses an empty string; either way the text goes to the
 * controller's loadTextData. uploadScore posts a form body to ScoreUrl with a handler that ignores
 * both outcomes. openCommunityPage hands CommunityUrl to GameController.openUrl.
 */
import java.io.UnsupportedEncodingException;

// The phone platform behind MainCanvas.platform: ranking, score upload and the community page.
public final class Platform implements ResponseHandler {
    private RequestQueue queue;

    public Platform(RequestQueue queue) {
        this.queue = queue;
    }

    private static String property(String key) {
        // Values come from the application descriptor; a missing key gives null.
        return _Project.instance.getAppProperty(key);
    }

    // 2005 opens the ranking: the view shows "connecting" until the list is handed on
    public final void handleEvent(int event) {
        if (event == 2005) {
            _Project.instance.canvas.game.rankings = null;
            _Project.instance.canvas.game.game.hasNoData = false;
            queue.enqueue(new HttpRequest(property("RankUrl"), null, this));
        }
    }

    // the form value's UTF-8 bytes, each but a letter or digit as %XX
    private static String encode(String text) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a negative byte into 128-255, so both hex lookups stay in
            // range. For example, the UTF-8 bytes C3 A9 become %C3%A9 and a space becomes %20.
            char c = (char) (bytes[i] & 0xff);
            if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                out.append(c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    // uploads a score; the answer is not shown
    public final void uploadScore(int score, String name, int unused1, int unused2, String unused3, String unused4, String unused5) {
        // For example, score 120 and name "A B" give score=120&name=A%20B.
        byte[] body = new StringBuffer("score=").append(score).append("&name=").append(encode(name)).toString().getBytes();
        queue.enqueue(new HttpRequest(property("ScoreUrl"), body, new ResponseHandler() {
            public void onSuccess(HttpRequest request) {
            }

            public void onError(HttpRequest request) {
            }
        }));
    }

    public final void openCommunityPage(int page, int count) {
        GameController.openUrl(property("CommunityUrl"));
    }

    public final void onSuccess(HttpRequest request) {
        String text = "";
        try {
            text = new String(request.getResponse(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        _Project.instance.canvas.game.game.loadTextData(text);
    }

    public final void onError(HttpRequest request) {
        _Project.instance.canvas.game.game.loadTextData("");
    }
}
