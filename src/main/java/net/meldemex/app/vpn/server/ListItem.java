/*
 * Holds the data of one list entry, and ItemComparator orders entries for display. Pinned entries
 * come first, then entries with more clicks, looked up by key in a JSON object. Ties are broken by
 * higher rank, then by title.
 */
package net.meldemex.app.vpn.server;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ListItem {
    public String key;
    public String iconUrl;
    public String title;
    public String summary;
    public int rank;
    public boolean pinned;

    public static class ItemComparator implements Comparator {
        private JSONObject clicks;

        public ItemComparator(JSONObject clicks) {
            this.clicks = clicks;
        }

        /**
         * Returns 0 when there is no clicks object, when the key is absent or null, or when the
         * value cannot be read as an int.
         */
        private int getIntOrZero(String key) {
            int value = 0;
            if (clicks != null && ! clicks.isNull(key)) {
                try {
                    value = clicks.getInt(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return value;
        }

        public int compareItems(ListItem a, ListItem b) {
            if (a.pinned && ! b.pinned) {
                return -1;
            }
            if (b.pinned && ! a.pinned) {
                return 1;
            }

            int clicksA = getIntOrZero(a.key), clicksB = getIntOrZero(b.key);
            if (clicksA > clicksB) {
                return -1;
            } else if (clicksA < clicksB) {
                return 1;
            } else if (a.rank > b.rank) {
                return -1;
            } else if (a.rank < b.rank) {
                return 1;
            } else {
                // The last tie-break is alphabetical by title, so title must be non-null whenever
                // pin, clicks and rank all tie.
                return a.title.compareTo(b.title);
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((ListItem) lhs, (ListItem) rhs);
        }
    }
}
