/*
 * Builds a fixed list entry with a localized title, an asset icon and an empty summary; being
 * pinned, ItemComparator sorts it ahead of unpinned entries.
 */
package net.meldemex.app.vpn.server;

import android.content.Context;

import net.meldemex.app.zerovpn.R;

public class AddAppItem extends ListItem {
    public AddAppItem(Context ctx) {
        title = ctx.getString(R.string.dialog_app_add);
        iconUrl = "assets://app_add.png";
        key = "net.meldemex.app.vpn.add_app";
        summary = "";
        pinned = true;
    }
}
