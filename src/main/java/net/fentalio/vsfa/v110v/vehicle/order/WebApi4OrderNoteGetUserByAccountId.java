/*
 * Fetches, with one asynchronous GET that carries the signed-in account's ID, the persons that
 * account may give an order to, and shows them in a single-choice dialog. ApiResponse wraps the
 * list in the common async entity, so the list arrives as response.Data. A failed request ends in
 * an error box, and the listener is never called on that path.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;

import java.util.List;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * The persons an order may belong to, as the signed-in account may pick them
 * (DMS.api.OrderNote.GetUserByAccountId).
 */
public class WebApi4OrderNoteGetUserByAccountId
{
    private static final String ACTION_NAME = "DMS.api.OrderNote.GetUserByAccountId";

    public static class Item
    {
        public String AccountID;
        public String PersonID;
        public String PersonName;
    }

    public static class ApiResponse extends AsyncBaseEntity<List<Item>>
    {
    }

    /**
     * Fetches the persons and lets the user pick one, the current one checked; closing the list
     * hands null to the listener.
     */
    public static void showSelectDialog(Activity activity, String selectedPersonId, MessageUtils.OnSingleItemsSelectedListener<Item> listener)
    {
        // Only PersonID is set, because the comparator passed below looks at nothing else when it
        // marks the current row.
        Item lSelected = new Item();
        lSelected.PersonID = selectedPersonId;
        // The account ID is read from the last login entity when the request is built, so a user
        // must have signed in before this runs.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(ACTION_NAME)
                .addRequestParams("AccountID", VSfaConfig.getLastLoginEntity().getAccountID())
                .setOnError(e -> MessageUtils.showErrorMessageBox(activity, "", e.getMessage(), false))
                .setOnSuccess(response -> MessageUtils.showSingleChoiceListDialog(activity, TextUtils.getString(R.string.info_choose), response.Data, lSelected,
                        item -> item.PersonName, (person1, person2) -> TextUtils.valueOfNoNull(person1.PersonID).equals(person2.PersonID), listener))
                .requestAsyncWithDialog(activity, ApiResponse.class);
    }
}
