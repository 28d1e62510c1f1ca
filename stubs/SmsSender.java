// STAND-IN for the operator billing SDK's SMS sender (billing is not available here).
// A purchase always answers unpaid: sendResult goes 4 (sending) then 2 (failed) and nothing is granted.
// Only a test's own call to answerSent() makes it report a sent message to the shop.
public final class SmsSender implements Runnable {
    public static String phoneNumber;
    public static String messageText;
    public static int sendResult;

    public final void run() {
        sendResult = 4;
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }
        sendResult = 2;
    }

    public static void answerSent(PaymentScreen shop) {
        sendResult = 1;
        shop.onSmsSent();
    }
}
