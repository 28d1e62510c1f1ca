/**
 * Callback that receives the chosen index together with its text file.
 */
public interface ChoiceListener {
    void onChoice(int selectedIndex, TextFile textFile);
}
