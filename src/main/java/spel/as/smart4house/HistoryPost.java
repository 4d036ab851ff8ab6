/*
 * Holds one history row as four public, mutable strings: state, time, input number and value,
 * filled by the constructor.
 */
package spel.as.smart4house;

public class HistoryPost {
    public HistoryPost(String state, String time, String num, String value) {
        this.state=state;
        this.time=time;
        this.number=num;
        this.value=value;
    }
    public String state;
    public String time;
    public String number;
    public String value;
}
