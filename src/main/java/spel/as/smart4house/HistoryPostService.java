/*
 * Builds one HistoryPost per row of the shared Https.histArray, reading column 0 as time, 1 as
 * state, 2 as number and 3 as value.
 */
package spel.as.smart4house;

import java.util.ArrayList;
import java.util.List;

public class HistoryPostService {
    public List<HistoryPost> getPosts() {
        List<HistoryPost> histlist = new ArrayList<HistoryPost>();
        for(int n=0; n < Https.histArray.length; n++ ) {
            histlist.add(new HistoryPost( Https.histArray[n][1],  Https.histArray[n][0], Https.histArray[n][2], Https.histArray[n][3]));
              }
        return histlist;
    }
}
