import javax.microedition.midlet.MIDlet;

// STAND-IN for the operator billing SDK's configuration (not available here): plain values
// that let the shop build its SMS commands. It bills nothing; see SmsSender.
public final class SmsConfig {
    public SmsConfig(MIDlet midlet) {
    }

    // 1: the commands and ports of getCommand are used
    public static int getCarrierType() {
        return 1;
    }

    // {channel code, number}
    public static String[] getChannelInfo(int channel) {
        return new String[] {"0", "0"};
    }

    public static String getProductCode() {
        return "0";
    }

    public static String getChannelCode() {
        return "0";
    }

    public static String getDeviceCode() {
        return "0";
    }

    public static String getVersionCode() {
        return "0";
    }

    public static String getUserCode() {
        return "0";
    }

    // {command, port}
    public final String[] getCommand(int product, int price) {
        return new String[] {"P16 " + product + " " + price, "0"};
    }
}
